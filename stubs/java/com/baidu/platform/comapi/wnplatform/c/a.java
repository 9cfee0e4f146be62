/*
 * Stand-in for an obfuscated internal of the Baidu walk/bike navigation SDK: its debug logger.
 */
package com.baidu.platform.comapi.wnplatform.c;

import android.util.Log;

public class a {

    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }
}
