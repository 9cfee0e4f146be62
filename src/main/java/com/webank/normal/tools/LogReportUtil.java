package com.webank.normal.tools;

import android.content.Context;

/**
 * Usage reporting of the face SDK. init names the report address, app id and SDK name when the
 * live screen opens; the SDK code in this tree sends no reports, so init only logs them.
 */
public class LogReportUtil {
    private static LogReportUtil instance;

    public static synchronized LogReportUtil getInstance() {
        if (instance == null) {
            instance = new LogReportUtil();
        }
        return instance;
    }

    public void init(Context context, String reportUrl, String appId, String sdkName) {
        WLogger.d("LogReportUtil", "init " + sdkName + " " + appId + " -> " + reportUrl);
    }
}
