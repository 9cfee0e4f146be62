package com.sf.utils;

import android.util.Log;

/**
 * SDK logging, handed on to android.util.Log.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Informational messages, such as each decoded barcode.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
