package com.raldelio.geobookar.vr;

/**
 * A material's texture as MtlInfo holds it; nothing in the app loads or draws one yet.
 */
public class Texture {
}
