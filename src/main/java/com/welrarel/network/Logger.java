package com.welrarel.network;

import android.util.Log;

/**
 * Debug log of the dialer; a tag, when given, is added to the app's own.
 */
public class Logger {
    private static final String TAG = "1Dial";

    public static void log(String msg) {
        log("", msg);
    }

    public static void log(String tag, String msg) {
        try {
            Log.d(tag == null || tag.isEmpty() ? TAG : TAG + " " + tag, String.valueOf(msg));
        } catch (Exception e) {
        }
    }
}
