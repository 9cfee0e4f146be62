package com.solrodor.racingcourier.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * The installed version and the hand-over of a downloaded APK to the package installer.
 */
public class AppUpdateUtils {

    /**
     * The versionName of this package, or "" when it cannot be read.
     */
    public static String getCurVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Opens the package installer on the APK. apkFilePath may be a plain path or the file:// URI
     * that DownloadManager reports as the local URI.
     */
    public static void installApp(Context context, String apkFilePath) {
        File apkFile = new File(Uri.parse(apkFilePath).getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(IntentUtils.getShareableUri(context, apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
