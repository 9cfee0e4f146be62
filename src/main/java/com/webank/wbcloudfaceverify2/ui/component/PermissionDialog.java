/*
 * Shows a title-less dialog with a fixed layout; its four text views are looked up once in the
 * constructor and filled through chainable setters. The confirm and cancel buttons only forward
 * clicks to the listener. The dialog never dismisses itself, so closing it is left to the
 * listener's code, and because it is not cancellable that code is the only way out.
 */
package com.webank.wbcloudfaceverify2.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.webank.wbcloudfaceverify2.R;

/**
 * Explains why the face verification needs its permissions; confirm and cancel go to the
 * listener. The dialog cannot be cancelled by touching outside or by back.
 */
public class PermissionDialog extends Dialog {

    public interface PermissionDialogListener {
        void onConfirm();

        void onCancel();
    }

    private final TextView titleView;
    private final TextView contentView;
    private final TextView confirmView;
    private final TextView cancelView;
    private PermissionDialogListener listener;

    public PermissionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wbcf_dialog_layout);
        // With cancelable false, neither back nor a touch outside closes the dialog; it closes
        // only through dismiss or cancel called from code.
        setCancelable(false);
        titleView = (TextView) findViewById(R.id.wbcf_dialog_title);
        contentView = (TextView) findViewById(R.id.wbcf_dialog_tip);
        confirmView = (TextView) findViewById(R.id.wbcf_button_yes);
        cancelView = (TextView) findViewById(R.id.wbcf_button_no);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a listener is set are ignored.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Setters return this for chaining and can be called before or after show.
     */
    public PermissionDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public PermissionDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public PermissionDialog setConfirmText(String text) {
        confirmView.setText(text);
        return this;
    }

    public PermissionDialog setCancelText(String text) {
        cancelView.setText(text);
        return this;
    }

    /**
     * Replaces any earlier listener; passing null makes both buttons do nothing.
     */
    public void setPermissionDialogListener(PermissionDialogListener listener) {
        this.listener = listener;
    }
}
