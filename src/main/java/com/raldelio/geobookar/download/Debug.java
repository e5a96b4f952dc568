package com.raldelio.geobookar.download;

import android.util.Log;

/**
 * Debug output of downloading and unzipping.
 */
public class Debug {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
