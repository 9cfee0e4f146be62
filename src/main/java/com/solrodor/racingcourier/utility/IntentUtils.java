package com.solrodor.racingcourier.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Intents into system settings screens, and file URIs that other apps may open.
 */
public class IntentUtils {

    /**
     * A URI for a file under the folders of res/xml/core_file_paths.xml that another app may
     * open once granted: from Android 7.0 on, file:// URIs may not leave the app, so the
     * FileProvider declared in the manifest under the authority <package>.fileprovider serves it.
     */
    static Uri getShareableUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The vendor's auto-start / background whitelist screen for this device's manufacturer, or
     * null for a manufacturer without one. The screen may be missing on a given ROM version, so
     * starting the intent can throw ActivityNotFoundException.
     */
    public static Intent getWhiteListIntent() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        ComponentName component;
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            component = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else if (manufacturer.contains("xiaomi")) {
            component = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (manufacturer.contains("oppo")) {
            component = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (manufacturer.contains("vivo")) {
            component = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if (manufacturer.contains("meizu")) {
            component = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
        } else {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(component);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
