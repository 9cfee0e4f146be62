/*
 * Shows a two-button alert; only the positive button calls the confirm listener, and the negative
 * one just closes the dialog.
 */
package com.solrodor.racingcourier.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solrodor.racingcourier.R;

/**
 * Asks for confirmation before the server environment of the release build may be switched.
 */
public class SwitchEnvPermissionDialog extends DialogFragment {

    /**
     * Held only in this field, not in the fragment's arguments, so a dialog the framework
     * recreates has none until it is set again.
     */
    private OnDialogCofirmListener mOnDialogCofirmListener;

    public void setOnDialogCofirmListener(OnDialogCofirmListener listener) {
        this.mOnDialogCofirmListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.switch_env_permission_title)
                .setMessage(R.string.switch_env_permission_message)
                .setPositiveButton(R.string.modify_price_weight_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, confirming only closes the dialog.
                        if (mOnDialogCofirmListener != null) {
                            mOnDialogCofirmListener.onCofirm();
                        }
                    }
                })
                .setNegativeButton(R.string.modify_price_weight_cancel, null)
                .create();
    }

    public interface OnDialogCofirmListener {
        void onCofirm();
    }
}
