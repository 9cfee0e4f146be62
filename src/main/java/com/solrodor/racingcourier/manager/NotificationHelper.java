/*
 * Posts and cancels system notifications for trip-change messages. Each send takes a fresh id from
 * a static counter, builds a notification whose tap opens NotifyTripActivity with the message, and
 * posts it under that id, so repeated messages stack rather than replace each other. Cancelling
 * one needs the id it was sent with; cancelAllChangeTripNotification clears all of the app's
 * notifications.
 */
package com.solrodor.racingcourier.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solrodor.racingcourier.NotifyTripActivity;
import com.solrodor.racingcourier.R;

public class NotificationHelper 
{	
	/**
	 * Starts at 0 and is incremented before use, so ids begin at 1; it lives only as long as the
	 * process.
	 */
	private static int notificationId = 0;
	
	/**
	 * 发送【导航变更消息】的Notification
	 * @Title: sendChangeTripNotification
	 * @param context
	 * @param msg
	 */
	public static void sendChangeTripNotification(Context context, String msg) 
	{
		// The id serves as both the notification id and the PendingIntent request code, so
		// FLAG_UPDATE_CURRENT does not overwrite the message extra of an earlier notification.
		int id = getNotificationId();

		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = getChangeTripNotification(context, id, msg);
		
		notificationManager.notify(id, notification);
	}
	
	public static void cancelChangeTripNotification(Context context, int notificationId) 
	{		
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(notificationId);
	}
	
	public static void cancelAllChangeTripNotification(Context context)
	{		
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Removes every notification of the app, not only trip alerts.
	    notificationManager.cancelAll();
	}
	
	private static Notification getChangeTripNotification(Context context, int id, String msg)
	{		
		final Intent notificationIntent = new Intent(context, NotifyTripActivity.class);
		// NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses an instance
		// already on top.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("CHANGED_TRIP_MSG", msg);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, 
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    Notification notification = builder.setContentTitle(context.getString(R.string.text_title_trip_alert))
	    								   .setTicker(context.getString(R.string.text_title_trip_alert))
	    								   .setSmallIcon(R.drawable.app_logo)
	    								   .setContentText(msg)
	    								   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
	    								   .setContentIntent(pendingIntent)
	    								   .build();
	    // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so the
	    // notification is dismissed when tapped.
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    
	    return notification;
	}
	
	/**
	 * 获取一个int类型的不重复的从1开始的整型数
	 * @Title: getNotificationId
	 * @return
	 */
	private static int getNotificationId()
	{
		// Pre-increment yields 1, 2, 3 on successive calls.
		return ++notificationId;
	}
}
