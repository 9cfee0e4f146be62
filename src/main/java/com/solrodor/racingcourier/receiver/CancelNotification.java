/*
 * Broadcast receiver that passes the ID from the BUNDLE_NOTIFICATION_ID extra to
 * NotificationHelper.cancelChangeTripNotification; when the extra is absent, -1 is passed.
 */
package com.solrodor.racingcourier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrodor.racingcourier.manager.NotificationHelper;

public class CancelNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notifyID = intent.getIntExtra("BUNDLE_NOTIFICATION_ID", -1);
        NotificationHelper.cancelChangeTripNotification(context, notifyID);
    }
}
