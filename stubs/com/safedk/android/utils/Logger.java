package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's logger (not served): it writes to the Android log. */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
