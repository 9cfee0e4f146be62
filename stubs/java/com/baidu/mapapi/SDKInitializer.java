/*
 * Stand-in for the Baidu map SDK's SDKInitializer: the real one loads the native map engine and
 * checks the key; the stand-in map needs neither, so initialising does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
