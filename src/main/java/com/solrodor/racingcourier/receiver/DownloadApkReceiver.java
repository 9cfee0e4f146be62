/*
 * Reacts to a download broadcast by comparing its ID with the download info that SPManager stored.
 * Only when the IDs match, the download manager reports success and a non-empty local path exists
 * is the file passed to AppUpdateUtils.installApp. Broadcasts for any other download are ignored.
 */
package com.solrodor.racingcourier.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solrodor.racingcourier.json.ODownloadInfo;
import com.solrodor.racingcourier.manager.FileDownloadManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.AppUpdateUtils;

/**
 * 监听安装包下载完成，自动安装（应用内更新时使用）
 */
public class DownloadApkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the extra is absent, -1 is used, so the ID only matches a stored ID that is also
        // -1.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        ODownloadInfo spInfo = SPManager.getInstance().getDownloadInfo();

        if (spInfo != null) {
            long spDownloadId = spInfo.downloadId;
            if (downloadId == spDownloadId) {
                // The status is read back before installing, so a matching download that did not
                // succeed is skipped.
                int status = FileDownloadManager.getInstance(context).getDownloadStatus(spDownloadId);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String downloadPath = FileDownloadManager.getInstance(context).getDownloadPath(spDownloadId);
                    if (!TextUtils.isEmpty(downloadPath)) {
                        AppUpdateUtils.installApp(context, downloadPath);
                    }
                }
            }
        }
    }
}
