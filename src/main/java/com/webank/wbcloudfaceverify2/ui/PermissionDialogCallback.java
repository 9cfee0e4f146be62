/*
 * Handles the two buttons of the permission-explanation dialog shown by checkPermissions, acting
 * on the FaceVerifyActivity it was created with.
 */
package com.webank.wbcloudfaceverify2.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.ui.component.PermissionDialog.PermissionDialogListener;

class PermissionDialogCallback implements PermissionDialogListener {
    final FaceVerifyActivity activity;

    PermissionDialogCallback(FaceVerifyActivity activity) {
        this.activity = activity;
    }

    /**
     * Reissues the same four-permission request under code 1024, so the answer arrives in the
     * activity's onRequestPermissionsResult. The dialog is dismissed but kept for reuse.
     */
    @Override
    public void onConfirm() {
        // 引导用户开启权限
        ActivityCompat.requestPermissions(activity.activity, new String[]{Manifest.permission.CAMERA
                , Manifest.permission.RECORD_AUDIO
                , Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
        if (activity.permissionDialog != null) {
            activity.permissionDialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
        // 拒绝开启权限
        WLogger.e("FaceVerifyActivity", "user didnt open permissions!");
        // finishWithError already dismisses the dialog and sets it to null, so the check below
        // finds null.
        activity.finishWithError("用户拒绝打开权限");
        if (activity.permissionDialog != null) {
            activity.permissionDialog.dismiss();
        }
    }
}
