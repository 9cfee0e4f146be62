/*
 * Stand-in for the Tencent Youtu face-liveness tools (com.tencent.youtufacelive.tools.YTUtils): only
 * the app version the face SDK reports is kept.
 */
package com.tencent.youtufacelive.tools;

public final class YTUtils {
    private static volatile String appVersion;

    private YTUtils() {
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }
}
