package com.webank.normal.tools;

import android.util.Log;

/**
 * Logging of the WeBank SDKs. Everything goes to android.util.Log until setEnable(false, ...)
 * switches it off; the one-argument forms log under the tag given to setEnable.
 */
public class WLogger {
    private static volatile boolean enable = true;
    private static volatile String defaultTag = "WLogger";

    public static void setEnable(boolean enable, String tag) {
        WLogger.enable = enable;
        if (tag != null) {
            defaultTag = tag;
        }
    }

    public static void d(String tag, String msg) {
        if (enable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(defaultTag, msg);
    }

    public static void w(String tag, String msg) {
        if (enable) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enable) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
