package com.quanevo.bfg.placeholder;

import android.util.Log;

public class Util {
    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
