/*
 * Wraps the system DownloadManager to queue a download into the app's external files directory,
 * then look up its status and local URI by download id. One instance is kept per process and built
 * from the application context. startDownload returns the id that the query methods take, or
 * INVALID_DOWNLOAD_ID when queueing fails.
 */
package com.solrodor.racingcourier.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solrodor.racingcourier.R;

import java.io.File;

import xcoding.commons.ui.ToastManager;

public class FileDownloadManager {
    private static final String DOWNLOAD_FOLDER_NAME_DEFAULT = "download";

    private static FileDownloadManager mInstance;
    private DownloadManager mDownloadManager;
    private Context mContext;

    private FileDownloadManager(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mContext = context;
    }

    /**
     * Synchronized so that racing first calls cannot build two instances. Only the first caller's
     * context is used, and it is reduced to its application context before being kept.
     */
    public synchronized static FileDownloadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FileDownloadManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Returned by startDownload when enqueue throws; the system download service has no row for
     * it.
     */
    public static final long INVALID_DOWNLOAD_ID = -1;

    /**
     * The request is labelled as an Android package (APK) and shows a notification that stays
     * after completion. With isOnlyDownloadInWifiNetwork set it is limited to Wi-Fi; otherwise the
     * allowed networks are left at the request default. The file goes to <external files
     * dir>/downloadFolderName/downloadFileName.
     */
    public long startDownload(Uri uri, String downloadFolderName, String downloadFileName, String downloadDesc, boolean isOnlyDownloadInWifiNetwork) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if (isOnlyDownloadInWifiNetwork) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        request.setDestinationInExternalFilesDir(mContext.getApplicationContext(), downloadFolderName, downloadFileName);
        request.setTitle(mContext.getString(R.string.text_download_notification_title));
        request.setDescription(downloadDesc);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");

        long downloadId;
        try {
            downloadId = mDownloadManager.enqueue(request);
        }
        //异常:当系统未开启下载管理器时
        catch (Exception e) {
            downloadId = INVALID_DOWNLOAD_ID;
            ToastManager.showLong(mContext, R.string.error_enable_download_manager);
        }
        return downloadId;
    }

    /**
     * Same as above, with the folder fixed to "download".
     */
    public long startDownload(Uri uri, String downloadFileName, String downloadDesc, boolean isOnlyDownloadInWifiNetwork) {
        return startDownload(uri, DOWNLOAD_FOLDER_NAME_DEFAULT, downloadFileName, downloadDesc, isOnlyDownloadInWifiNetwork);
    }

    public void cancelDownload(long... downloadIDs) {
        mDownloadManager.remove(downloadIDs);
    }

    /**
     * Returns a DownloadManager.STATUS_* value, or -1 when the cursor is null or has no row for
     * the id. Any cursor obtained is closed in the finally block.
     */
    public int getDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    int currentStatus = cursor.getInt(columnIndex);
                    return currentStatus;
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Pending and paused count as downloading. An unknown id gives -1 and so returns false.
     */
    public boolean isDownloading(long downloadId) {
        int currentStatus = getDownloadStatus(downloadId);
        return (DownloadManager.STATUS_RUNNING == currentStatus ||
                DownloadManager.STATUS_PENDING == currentStatus ||
                DownloadManager.STATUS_PAUSED == currentStatus);
    }

    /**
     * Needs both a successful status and an existing file at the stored local URI, which is parsed
     * down to a file path first. If looking up or parsing that path throws, the result stays
     * false.
     */
    public boolean isDownloaded(long downloadId) {
        boolean result = false;
        try {
            File apkFile = new File(Uri.parse(getDownloadPath(downloadId)).getPath());
            result = (DownloadManager.STATUS_SUCCESSFUL == getDownloadStatus(downloadId)
                    && apkFile.exists());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the COLUMN_LOCAL_URI string, which is a URI rather than a plain path, or null when
     * there is no row.
     */
    public String getDownloadPath(long downloadId) {
        String downloadPath = null;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
                    downloadPath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return downloadPath;
    }
}
