/*
 * Shows the environment-switch dialog, passing whether the sign-in page is open as the
 * "isSignInPage" argument. When the stored auto-match value is 4, a permission dialog comes first,
 * and the switch dialog opens only once that dialog is confirmed.
 */
package com.solrodor.racingcourier.utility;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.view.SwitchEnvDialog;
import com.solrodor.racingcourier.view.SwitchEnvPermissionDialog;

public class SwitchEnvUtils {
    /**
     * 弹出环境切换窗口
     *
     * @param isSignInPage 是否在登录界面
     */
    public static SwitchEnvDialog showSwitchDialog(final FragmentActivity activity, boolean isSignInPage) {
        final SwitchEnvDialog dialog = new SwitchEnvDialog();
        Bundle args = new Bundle();
        args.putBoolean("isSignInPage", isSignInPage);
        dialog.setArguments(args);

        // Only the value 4 adds the permission step; every other value shows the switch dialog at
        // once.
        if (SPManager.getInstance().getServerSignAutoMatch() == 4) {
            SwitchEnvPermissionDialog permissionDialog = new SwitchEnvPermissionDialog();
            permissionDialog.setOnDialogCofirmListener(new SwitchEnvPermissionDialog.OnDialogCofirmListener() {
                @Override
                public void onCofirm() {
                    dialog.show(activity.getSupportFragmentManager(), "SwitchEnvDialog");
                }
            });
            permissionDialog.show(activity.getSupportFragmentManager(), "SwitchEnvPermissionDialog");
        } else {
            dialog.show(activity.getSupportFragmentManager(), "SwitchEnvDialog");
        }
        // The dialog is returned right away, so in the permission case the caller gets it before
        // it has been shown, and it may never be shown if the user does not confirm.
        return dialog;
    }
}
