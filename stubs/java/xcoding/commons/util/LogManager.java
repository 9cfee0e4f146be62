// Stand-in for the xcoding.commons framework's LogManager: logs through android.util.Log with the
// class's simple name as tag, from LOGGING_LEVEL up, and also to JLog's file and to Bugly's log
// when enabled.
package xcoding.commons.util;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import java.util.logging.Level;

import xcoding.commons.util.jlog.JLog;

public final class LogManager {
    /** The lowest android.util.Log priority logged (Log.VERBOSE logs all). */
    public static int LOGGING_LEVEL = Log.VERBOSE;
    public static boolean ENABLED_JLOG = false;
    public static boolean ENABLED_BUGLY_LOG = false;

    private LogManager() {
    }

    public static void logD(Class<?> tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void logI(Class<?> tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void logW(Class<?> tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void logW(Class<?> tag, Throwable tr) {
        log(Log.WARN, tag, null, tr);
    }

    public static void logW(Class<?> tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void logE(Class<?> tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void logE(Class<?> tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int priority, Class<?> tag, String msg, Throwable tr) {
        if (priority < LOGGING_LEVEL) {
            return;
        }
        String name = tag.getSimpleName();
        String text = msg == null ? Log.getStackTraceString(tr) : tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, name, text);
        if (ENABLED_JLOG) {
            JLog.log(priority == Log.ERROR ? Level.SEVERE : priority == Log.WARN ? Level.WARNING : priority == Log.INFO ? Level.INFO : Level.FINE, name, text);
        }
        if (ENABLED_BUGLY_LOG) {
            switch (priority) {
                case Log.ERROR:
                    BuglyLog.e(name, text);
                    break;
                case Log.WARN:
                    BuglyLog.w(name, text);
                    break;
                case Log.INFO:
                    BuglyLog.i(name, text);
                    break;
                default:
                    BuglyLog.d(name, text);
            }
        }
    }
}
