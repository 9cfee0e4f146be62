/*
 * Stand-in for the crash reporter bundled with the WeBank face SDK (Bugly repackaged as
 * com.tencent.bugly.webank.crashreport.CrashReport). Crash reporting needs its upload server, so
 * nothing is collected or sent here.
 */
package com.tencent.bugly.webank.crashreport;

import android.content.Context;

public final class CrashReport {
    private CrashReport() {
    }

    public static void setSdkExtraData(Context context, String appId, String sdkVersion) {
    }

    public static void putUserData(Context context, String key, String value) {
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
    }

    /** The settings a report would carry; with nothing reported, none is used. */
    public static class UserStrategy {
        public UserStrategy(Context context) {
        }

        public void setAppChannel(String channel) {
        }

        public void setAppPackageName(String packageName) {
        }

        public void setAppVersion(String version) {
        }
    }
}
