/*
 * Stand-in for an obfuscated internal of the Baidu walk/bike navigation SDK: the navigation
 * state; c() is the walk navigation mode last switched to through
 * WalkNavigateHelper.switchWalkNaviMode (0 before any switch).
 */
package com.baidu.platform.comapi.wnplatform;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private volatile int mode;

    public static a_2 a() {
        return INSTANCE;
    }

    public int c() {
        return mode;
    }

    public void a(int mode) {
        this.mode = mode;
    }
}
