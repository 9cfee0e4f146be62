/*
 * Coordinates the in-app update flow: checking the server for a newer version, downloading the
 * APK, and offering it for install. checkForUpdate sends a request through NetManager. On success
 * it records the new-version flag in StoreDataManager, broadcasts a refresh and shows the
 * new-version dialog. Confirming that dialog leads to dealUpdate, which compares the ODownloadInfo
 * record kept in SPManager against the offered version's md5. From that it decides to wait on a
 * running download, offer a cached APK for install, or start a fresh download. That persisted
 * record is the state shared across calls: startDownload writes it, and several branches clear it
 * before downloading again.
 */
package com.solrodor.racingcourier.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODownloadInfo;
import com.solrodor.racingcourier.json.OVersion;
import com.solrodor.racingcourier.json.wrapper.BGetVersionWrapper;
import com.solrodor.racingcourier.utility.AppUpdateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.UUID;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.dialog.DialogManager;

public class AppUpdateManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AppUpdateManager instance;
    /**
     * One progress dialog shared by all check requests; it is created on first show and dropped
     * again once dismissed.
     */
    private Dialog mProgressDialog;

    private AppUpdateManager() {
    }


    /**
     * Synchronized so that two first calls racing on different threads still end up with a single
     * instance.
     */
    public synchronized static AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * Returns at once; the outcome arrives through the NetManager callbacks in
     * makeCheckUpdateRequest, and showProgress only decides whether a spinner appears.
     */
    public void checkForUpdate(Context context, boolean showProgress) {
        makeCheckUpdateRequest(context, showProgress);
    }

    /**
     * Decides what to do with an offered version based on the stored download record and its state
     * in FileDownloadManager. The record can be downloading, downloaded, in neither state, or
     * absent, and each case is matched by md5 against the offered build.
     * afterStartOrCancelDownload runs after a download is started or an in-progress matching one
     * is reused for a non-forced update.
     */
    public void dealUpdate(final Context context, final OVersion version, final AfterStartOrCancelDownload afterStartOrCancelDownload, final DialogInterface.OnClickListener installDialogOnClickListener) {
        final ODownloadInfo downloadInfo = SPManager.getInstance().getDownloadInfo();
        if (downloadInfo != null) {
            if (FileDownloadManager.getInstance(context).isDownloading(downloadInfo.downloadId)) {
                // The same build is already downloading, so it is reused and listeners are told a
                // download is in progress instead of starting a second one.
                if (downloadInfo.md5.equals(version.md5)) {
                    StoreDataManager.getInstance().setHasNewVersion(true);
                    sendNewVersionNotification(context, true, true);
                    // Uses the force flag saved when the download began, not the one from the
                    // current version response.
                    if (downloadInfo.isForce) {
                        DialogManager.showAlertDialog(
                                context,
                                R.string.title_new_version,
                                R.string.text_new_version_app_downloading,
                                new int[]{R.string.generic_dialog_confirm},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (context instanceof Activity) {
                                            ((Activity) context).finish();
                                        }
                                    }
                                },
                                false, false
                        );
                    } else {
                        if (afterStartOrCancelDownload != null)
                            afterStartOrCancelDownload.process();
                    }
                } else {
                    // A different build is downloading, so it is cancelled and its record cleared
                    // before the new download starts.
                    FileDownloadManager.getInstance(context).cancelDownload(downloadInfo.downloadId);
                    SPManager.getInstance().setDownloadInfo(null);
                    judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                }
            } else if (FileDownloadManager.getInstance(context).isDownloaded(downloadInfo.downloadId)) {
                // The finished file belongs to another build, so the record is dropped and the
                // offered build is fetched.
                if (!downloadInfo.md5.equals(version.md5)) {
                    SPManager.getInstance().setDownloadInfo(null);
                    judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                } else {
                    long beginTime = downloadInfo.beginTime;
                    // Math.abs keeps the age positive if the clock moved backwards. Example for a
                    // forced update: the limit is 30*60*1000 = 1,800,000 ms. A download finished
                    // 20 minutes ago (1,200,000 ms) is verified and offered for install, while one
                    // from 45 minutes ago is downloaded again.
                    long diffTime = Math.abs(System.currentTimeMillis() - beginTime);
                    // A downloaded APK is reused for 30 minutes on forced updates, 72 hours otherwise
                    if (version.force) {
                        if (diffTime >= 30 * 60 * 1000) {
                            SPManager.getInstance().setDownloadInfo(null);
                            judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                        } else {
                            // Even inside the reuse window the file on disk is hashed, so a
                            // deleted or altered APK triggers a new download rather than a broken
                            // install.
                            if (checkApkMd5(FileDownloadManager.getInstance(context).getDownloadPath(downloadInfo.downloadId), version.md5)) {
                                showInstallDialog(context, downloadInfo.downloadId, downloadInfo.isForce, installDialogOnClickListener);
                            } else {
                                SPManager.getInstance().setDownloadInfo(null);
                                judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                            }
                        }
                    } else {
                        // 72*60*60*1000 is 259,200,000 ms, which still fits in an int before being
                        // compared with the long age.
                        if (diffTime >= 72 * 60 * 60 * 1000) {
                            SPManager.getInstance().setDownloadInfo(null);
                            judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                        } else {
                            if (checkApkMd5(FileDownloadManager.getInstance(context).getDownloadPath(downloadInfo.downloadId), version.md5)) {
                                showInstallDialog(context, downloadInfo.downloadId, downloadInfo.isForce, installDialogOnClickListener);
                            } else {
                                SPManager.getInstance().setDownloadInfo(null);
                                judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
                            }
                        }
                    }
                }
            } else {
                // The record exists, but its download is neither running nor complete, so the
                // build is fetched again. The old record is replaced only if the new download gets
                // a valid id.
                judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
            }
        } else {
            judgeDownloadNetWork(context, version.md5, Uri.parse(version.url), version.description, version.force, afterStartOrCancelDownload);
        }
    }

    /**
     * Overload used by the new-version dialog; it supplies an install listener built around the
     * record as it stood before dealUpdate runs. The install dialog appears only when that record
     * matched, so the snapshot points at the APK being offered.
     */
    private void dealUpdate(final Context context, final OVersion version) {
        final ODownloadInfo downloadInfo = SPManager.getInstance().getDownloadInfo();
        dealUpdate(context, version, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the positive button installs, and an empty download path is skipped rather
                // than passed to the installer.
                if (which == DialogInterface.BUTTON_POSITIVE && downloadInfo != null) {
                    String apkFilePath = FileDownloadManager.getInstance(context).getDownloadPath(downloadInfo.downloadId);
                    if (!TextUtils.isEmpty(apkFilePath)) {
                        AppUpdateUtils.installApp(context, apkFilePath);
                    }
                }
                // For a forced update the activity is finished after either button, so the user
                // cannot continue on the old version.
                if (version.force) {
                    if (context instanceof Activity)
                        ((Activity) context).finish();
                }
            }
        });
    }

    /**
     * Checks whether the downloaded APK matches the expected MD5.
     */
    private boolean checkApkMd5(String downloadPath, String md5) {
        // Any failure, including a missing file or a hashing error, leaves this false, which
        // callers treat as a reason to download again.
        boolean isEqual = false;
        try {
            File file = null;
            // The stored path is treated as a URI and only its path part is used to locate the
            // file.
            Uri uri = Uri.parse(downloadPath);
            file = new File(uri.getPath());

            if (file.exists()) {
                try {
                    String fileMd5 = getFileMd5(file);
                    // Exact, case-sensitive comparison against the lowercase hex produced by
                    // getFileMd5, so the server's md5 must be in the same form to match.
                    if (fileMd5.equals(md5)) {
                        isEqual = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEqual;
    }

    /**
     * Requests the latest version info from the server.
     */
    private void makeCheckUpdateRequest(final Context context, final boolean showProgress) {
        // Each check gets a fresh random tag passed to NetManager with the request.
        String requestTag = UUID.randomUUID().toString();
        NetManager.getInstance().makeCheckUpdateRequest(context, requestTag, AppUpdateUtils.getCurVersion(context), new NetManager.OnNetCallback<BGetVersionWrapper>() {

            @Override
            public void onSuccess(BGetVersionWrapper result) {
                // The spinner is hidden on both success and failure so it never stays on screen
                // after a response.
                hideProgressDialog();
                final OVersion version = result.version;
                if (version != null) {
                    // The flag mirrors version.update. A response without a version leaves the
                    // flag and the UI untouched.
                    StoreDataManager.getInstance().setHasNewVersion(version.update);
                    sendNewVersionNotification(context, version.update, false);
                    if (version.update) {
                        showNewVersionDialog(context, version);
                    }
                }
            }

            @Override
            public void onRequest() {
                // Progress is shown only when the caller asked for it, so checks passed
                // showProgress false run without a spinner.
                if (showProgress) {
                    showProgressDialog(context);
                }
            }

            @Override
            public void onFail(NetManager.NetError error) {
                hideProgressDialog();
                // A failed check clears the flag and broadcasts a separate failure event rather
                // than the usual refresh.
                StoreDataManager.getInstance().setHasNewVersion(false);
                sendGetNewVersionFailedNotification(context);
            }
        });
    }

    /**
     * Asks the user to install the downloaded APK.
     */
    private void showInstallDialog(final Context context, final long downloadId, boolean isForce, DialogInterface.OnClickListener onClickListener) {
        // Offers confirm and cancel; the supplied listener alone decides what each button does.
        DialogManager.showAlertDialog(
                context,
                R.string.title_new_version,
                R.string.text_new_version_app_intall,
                new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel},
                onClickListener,
                false, false
        );
    }

    /**
     * Tells the user a new version is available.
     */
    private void showNewVersionDialog(final Context context, final OVersion newVersion) {

        // The positive button goes on to dealUpdate; declining a forced update closes the activity
        // instead.
        showNewVersionDialog(context, newVersion, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dealUpdate(context, newVersion);
                } else if (newVersion.force) {
                    if (context instanceof Activity)
                        ((Activity) context).finish();
                }
            }
        });
    }

    public void showNewVersionDialog(final Context context, final OVersion newVersion, final DialogInterface.OnClickListener onClickListener) {
        // A null version shows nothing, and version.force is passed through as the dialog's last
        // flag.
        if (newVersion != null) {
            Resources resources = context.getResources();
            DialogManager.showAlertDialog(
                    context,
                    resources.getString(R.string.title_new_version),
                    newVersion.description,
                    new String[]{resources.getString(R.string.text_download_new_version), resources.getString(R.string.generic_dialog_cancel)},
                    onClickListener,
                    false, newVersion.force
            );
        }
    }

    /**
     * Starts the download with the wifi flag set to false, then runs the callback whether or not a
     * download id was obtained.
     */
    private void judgeDownloadNetWork(final Context context, final String md5, final Uri uri, final String downloadDesc, final boolean isForce, final AfterStartOrCancelDownload afterStartOrCancelDownload) {
        startDownload(context, md5, uri, downloadDesc, isForce, false);
        if (afterStartOrCancelDownload != null)
            afterStartOrCancelDownload.process();
    }

    private void startDownload(Context context, String md5, Uri uri, String downloadDesc, boolean isForce, boolean isRequestWifi) {
        // A return of -1 means the download did not start, in which case no record is saved and
        // the previous one stays.
        long downloadId = FileDownloadManager.getInstance(context).startDownload(uri, "RacingCourier.apk", downloadDesc, false);
        if (downloadId != -1) {
            ODownloadInfo info = new ODownloadInfo();
            info.downloadId = downloadId;
            info.alreadyNotify = false;
            info.isForce = isForce;
            // The start time later decides whether a finished APK is still inside its reuse
            // window.
            info.beginTime = System.currentTimeMillis();
            info.md5 = md5;
            SPManager.getInstance().setDownloadInfo(info);
        }
    }

    /**
     * send App Update Notification
     *
     * @param context
     * @param hasNewVersion        whether a new version exists
     * @param isDownloadNewVersion whether the new version is being downloaded
     */
    public void sendNewVersionNotification(Context context, boolean hasNewVersion, boolean isDownloadNewVersion) {
        Bundle data = new Bundle();
        // Receivers read these two keys from the NOTIFY_APP_NEW_VERSION refresh to tell
        // "available" from "downloading".
        data.putBoolean("BUNDLE_HAVE_NEW_VERSION", hasNewVersion);
        data.putBoolean("BUNDLE_IS_DOWNLOADING_NEW_VERSION_APP", isDownloadNewVersion);
        GenericActivity.sendRefresh(context, "NOTIFY_APP_NEW_VERSION", data);
    }

    private void sendGetNewVersionFailedNotification(Context context) {
        GenericActivity.sendRefresh(context, "NOTIFY_GET_APP_NEW_VERSION_FAILED", null);
    }

    private void showProgressDialog(Context context) {
        // The dialog is built only once and then re-shown, so repeated requests do not stack
        // several spinners.
        if (mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(
                    context,
                    -1,
                    R.string.text_setting_request_hint, null, null,
                    false,
                    true
            );
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Dropping the reference after dismissal makes the next show build a dialog with the
            // caller's current context.
            mProgressDialog = null;
        }
    }

    /**
     * Computes the lowercase hex MD5 of a file.
     */
    private String getFileMd5(File file) throws Exception {
        MessageDigest messagedigest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int len;
        // The file is streamed in 1 KB chunks so a large APK is never held in memory at once.
        while ((len = in.read(buffer)) != -1) {
            messagedigest.update(buffer, 0, len);
        }
        in.close();

        byte[] digest = messagedigest.digest();
        StringBuilder sb = new StringBuilder();
        for (int b : digest) {
            // Adding 0x100 and dropping the first character yields two hex digits with a leading
            // zero. Byte 0x0a gives 266, which is "10a" and becomes "0a". Byte -1 masks to 255,
            // giving 511, which is "1ff" and becomes "ff".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }


    /**
     * Callback run by dealUpdate once a download has been started or an in-progress one is reused
     * without blocking the user.
     */
    public interface AfterStartOrCancelDownload {
        void process();
    }
}
