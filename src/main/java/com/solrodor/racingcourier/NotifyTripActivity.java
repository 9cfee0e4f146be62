/*
 * Shows the changed-trip message from the intent in a dialog, both on first creation and for each
 * later intent, and dismisses any dialog still open before showing a new one. Confirming opens
 * InTripDetailFragment and finishes this activity.
 */
package com.solrodor.racingcourier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solrodor.racingcourier.fragment.InTripDetailFragment;
import com.solrodor.racingcourier.manager.NotificationHelper;
import com.solrodor.racingcourier.utility.Utilities;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.dialog.DialogManager;

public class NotifyTripActivity extends GenericActivity {

    private Dialog mNotifyTripDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showNotifyDialog(getIntent());

        Utilities.bringDispatchingToFront(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        showNotifyDialog(intent);

        Utilities.bringDispatchingToFront(this);
    }

    private void showNotifyDialog(Intent newIntent) {
        // Dismissing the previous dialog first keeps only one changed-trip dialog on screen when
        // intents arrive quickly.
        if (mNotifyTripDialog != null) {
            mNotifyTripDialog.dismiss();
        }
        String msg = newIntent.getStringExtra(Const.BUNDLE_ARGUMENTS_CHANGED_TRIP_MSG);
        mNotifyTripDialog = DialogManager.showAlertDialog(this, getString(R.string.generic_dialog_title), msg, new String[]{getString(R.string.generic_dialog_confirm)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Change-trip notifications are cleared for any button, but only the positive
                // button opens the trip detail and finishes the activity.
                NotificationHelper.cancelAllChangeTripNotification(NotifyTripActivity.this);
                if (which == Dialog.BUTTON_POSITIVE) {
                    Utilities.startFragment(NotifyTripActivity.this, InTripDetailFragment.class);
                    finish();
                }

            }
        }, false, false);
    }
}
