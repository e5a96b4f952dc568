#!/usr/bin/env bash
# Unpacks the served AARs (classes onto the class path, res/ into aapt), makes R with Debian's
# aapt against framework-res.apk, and tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
resdirs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -n 1)" ]; then
    resdirs+=(-S "$dir/res")
  fi
done
for aar in "$t"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  dir="$t/aar-unpacked/test-$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/aar-test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  --extra-packages android.support.v7.appcompat:in.srain.cube.views.ptr \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.raldelio.geobookar
CONF
