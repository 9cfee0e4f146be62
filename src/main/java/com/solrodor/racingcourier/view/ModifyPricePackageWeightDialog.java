/*
 * Shows an EditText for a decimal number, pre-filled with mText, and reports the result through
 * the listener. A non-blank value is stored in mText and passed to onConfirm. Blank input, a lone
 * ".", the cancel button and a back-press all reach onCancel instead.
 */
package com.solrodor.racingcourier.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.solrodor.racingcourier.R;

/**
 * Asks for a custom package weight in kilograms. The confirmed text stays readable through
 * getText() after the dialog closes, until setText replaces or clears it.
 */
public class ModifyPricePackageWeightDialog extends DialogFragment {

    private String mText;
    private OnDialogClickListener mOnDialogClickListener;

    public void setOnDialogListener(OnDialogClickListener listener) {
        this.mOnDialogClickListener = listener;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etWeight = new EditText(getActivity());
        // The field takes only digits and a decimal point; a null mText leaves it empty.
        etWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etWeight.setHint(R.string.modify_price_weight_hint);
        etWeight.setText(mText);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.modify_price_weight_title)
                .setView(etWeight)
                .setPositiveButton(R.string.modify_price_weight_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String weight = etWeight.getText().toString().trim();
                        // A blank entry or a lone point holds no number, so it is treated as
                        // cancelling, and mText keeps its earlier value.
                        if (weight.isEmpty() || weight.equals(".")) {
                            onCancel(dialog);
                            return;
                        }
                        // Stored before the callback, so getText() already returns the new weight
                        // inside onConfirm.
                        mText = weight;
                        if (mOnDialogClickListener != null) {
                            mOnDialogClickListener.onConfirm(weight);
                        }
                    }
                })
                .setNegativeButton(R.string.modify_price_weight_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Routes the cancel button through onCancel, so the listener gets the same
                        // callback as for a back-press.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnDialogClickListener != null) {
            mOnDialogClickListener.onCancel();
        }
    }

    public interface OnDialogClickListener {
        void onConfirm(String weight);

        void onCancel();
    }
}
