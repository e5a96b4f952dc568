package com.raldelio.geobookar.utility;

import android.util.Log;

/**
 * App-wide log switch: messages go to android.util.Log under one tag, and only while enabled.
 */
public class MyLogger {
    private static boolean sEnabled = false;
    private static String sTag = "MyLogger";

    public static void init(boolean enabled, String tag) {
        sEnabled = enabled;
        sTag = tag;
    }

    public static void v(String msg) {
        if (sEnabled) {
            Log.v(sTag, msg);
        }
    }
}
