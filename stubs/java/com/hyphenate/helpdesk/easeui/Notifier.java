/*
 * Stand-in for the Hyphenate customer-service SDK's Notifier (com.hyphenate.helpdesk.easeui): shows a
 * status-bar notification for a new message, with the texts, icon and launch Intent its
 * NotificationInfoProvider gives.
 */
package com.hyphenate.helpdesk.easeui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hyphenate.chat.Message;

public class Notifier {
    private static final String CHANNEL_ID = "helpdesk_messages";
    private static final int NOTIFICATION_ID = 341;

    private volatile Context appContext;
    private volatile NotificationInfoProvider infoProvider;

    Notifier() {
    }

    void init(Context context) {
        appContext = context;
    }

    public void setNotificationInfoProvider(NotificationInfoProvider provider) {
        infoProvider = provider;
    }

    /**
     * Unlike the SDK's notifier, this stub plays no sound and no vibration, and it never calls
     * getLatestText. It posts every message under one fixed id, so each new notification replaces
     * the last.
     */
    public void onNewMsg(Message message) {
        Context context = appContext;
        NotificationInfoProvider provider = infoProvider;
        if (context == null || provider == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Customer service",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = provider.getSmallIcon(message);
        builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(provider.getTitle(message))
                .setContentText(provider.getDisplayedText(message))
                .setAutoCancel(true);
        Intent launch = provider.getLaunchIntent(message);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** What a message's notification shows and opens. */
    public interface NotificationInfoProvider {
        String getTitle(Message message);

        int getSmallIcon(Message message);

        String getDisplayedText(Message message);

        String getLatestText(Message message, int fromUsersNum, int messageNum);

        Intent getLaunchIntent(Message message);
    }
}
