package com.raldelio.geobookar.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.photo.ReceivePhotoService;

/** Settings: the port ReceivePhotoService listens on; a new port restarts the service. */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("server_port".equals(key)) {
            // The service reads the port when it starts, so it is started again on the new port.
            Intent intent = new Intent(this, ReceivePhotoService.class);
            stopService(intent);
            startService(intent);
        }
    }
}
