/*
 * Stand-in for the Hyphenate SDK's EasyUtils (com.hyphenate.util): whether the app is in front.
 */
package com.hyphenate.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class EasyUtils {
    private EasyUtils() {
    }

    /** True while the app's process is the foreground one (an activity of it is shown). */
    public static boolean isAppRunningForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
