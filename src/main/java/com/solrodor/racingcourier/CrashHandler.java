/*
 * Records crash details before the app dies. After init, an uncaught exception on any thread
 * reaches uncaughtException, which puts the app's version name and code and the readable
 * android.os.Build fields into a shared map. It logs them with the stack trace, then passes the
 * exception to the handler that was the default before init, or kills the process if there was
 * none. The instance is a singleton created on first use, and init must run before any crash so
 * that mContext is set.
 */
package com.solrodor.racingcourier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodor.racingcourier.utility.DateUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import xcoding.commons.util.LogManager;

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    public static final Class<CrashHandler> LOG_TAG = CrashHandler.class;

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mOwnHandler;
    /**
     * Kept between calls; each collection overwrites the same keys, so the map holds one entry per
     * version field and per readable Build field name.
     */
    private Map<String, String> mExceptionInformation = new HashMap<String, String>();
    private static CrashHandler mInstance = null;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (mInstance == null)
            mInstance = new CrashHandler();
        return mInstance;
    }


    public void init(Context context) {
        java.lang.Thread.UncaughtExceptionHandler ownHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();

        // On a second init call the current default is this same handler; copying its saved
        // handler, instead of storing the handler itself, keeps uncaughtException from calling
        // itself without end.
        if (ownHandler instanceof CrashHandler) {
            mOwnHandler = ((CrashHandler) ownHandler).mOwnHandler;
        } else {
            mOwnHandler = ownHandler;
        }
        mContext = context.getApplicationContext();
        java.lang.Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        handleException(ex);

        if (mOwnHandler == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            mOwnHandler.uncaughtException(thread, ex);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        collectDeviceInfo(mContext);
        dealCrashInfo(ex);
        return true;
    }


    private void collectDeviceInfo(Context ctx) {

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";

                mExceptionInformation.put("versionName", versionName);
                mExceptionInformation.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.logE(LOG_TAG, "an error occured when collect package info", e);
        }

        // Reads the static Build fields by reflection; a field whose value is null or cannot be
        // read throws, gets logged and is skipped, and the loop continues.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                mExceptionInformation.put(field.getName(), field.get(null).toString());
                LogManager.logI(CrashHandler.class, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                LogManager.logE(LOG_TAG, "an error occured when collect crash info", e);
            }
        }
    }

    private void dealCrashInfo(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("##########APP CRASH##########");
        for (Map.Entry<String, String> entry : mExceptionInformation.entrySet()) {
            sb.append("\n");
            String key = entry.getKey();
            String value = entry.getValue();
            // The TIME entry comes from Build.TIME and is replaced by the current time in
            // YYYY_MM_DD_HH_MM_SS form. HashMap iteration puts the other lines in no fixed order.
            if (key.equals("TIME")) {
                Date date = new Date(System.currentTimeMillis());
                value = DateUtils.format(date, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM_SS);
            }
            sb.append(key + "=" + value);
        }
        LogManager.logE(LOG_TAG, sb.toString(), ex);
    }
}
