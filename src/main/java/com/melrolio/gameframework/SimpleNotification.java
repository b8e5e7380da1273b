/*
 * Builds a local notification that is either posted at once or, when its time lies ahead,
 * scheduled as an alarm broadcast that NotificationReceiver turns back into an immediate one.
 * Callers fill the fields with the setters, then Notify picks the path from delay. Scheduled
 * intents are added to NotificationReceiver's list so that cancelAll can cancel them.
 */
package com.melrolio.gameframework;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Iterator;

public class SimpleNotification {
	public final static String ACTION = "com.melrolio.gameframework.SimpleNotification";

	private int id;
	private int icon;
	private String title;
	private String message;
	/**
	 * Defaults to creation time with zero delay, so a notification with no timing set is posted
	 * immediately.
	 */
	private long when = System.currentTimeMillis();
	private long delay = 0;
	@SuppressWarnings("unused")
	private Intent intent;
	private int alarmId;

	public void setId(int id) {
		this.id = id;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setWhen(long when) {
		this.when = when;
		// A time already past gives a delay of zero or less, which Notify treats as immediate; for
		// example, a when 5000 ms ahead gives a delay of 5000.
		this.delay = when-System.currentTimeMillis();
	}

	public void setDelay(long delay) {
		this.when = System.currentTimeMillis() + delay;
		this.delay = delay;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setAlarmId(int id) {
		this.alarmId = id;
	}

	public void Notify(Context ctx) {
		if (delay <= 0) {
			NotificationManager notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(icon, message, when);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					new Intent(ctx, NotificationReceiver.mActivityClass),
					0);

			// Auto-cancel dismisses the notification on tap, and the tap opens mActivityClass
			// through contentIntent.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.setLatestEventInfo(ctx, title, message, contentIntent);
			notificationManager.notify(id, notification);
		} else {
			Intent i = new Intent(
					ctx.getApplicationContext(), NotificationReceiver.mReceiverClass);

			i.setAction(ACTION);
			String alarmId = "AlarmId=" + this.alarmId;
			// PendingIntent matching ignores extras, so this data URI is what keeps alarms with
			// different alarmId values apart. The same alarmId reuses one PendingIntent:
			// FLAG_UPDATE_CURRENT replaces its extras, and set replaces its earlier alarm.
			i.setData(Uri.parse(alarmId));
			i.putExtra("Id", this.id);
			i.putExtra("Icon", this.icon);
			i.putExtra("Title", this.title);
			i.putExtra("Message", this.message);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

			NotificationReceiver.addAlarmIntent(i);
		}
	}

	public static void cancelAll(Context ctx) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		for (Iterator<Intent> iterator = NotificationReceiver.mAlarmIntents.iterator(); iterator.hasNext();) {
			Intent intent = iterator.next();
			// Rebuilds a PendingIntent equal to the scheduled one (same action, data and
			// component) so the alarm manager can match and cancel it.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
			try {
				alarmManager.cancel(pendingIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		NotificationReceiver.clearAllAlarmIntents();
	}

	/**
	 * Removes only a notification already posted; an alarm that has not fired yet stays scheduled.
	 */
	public static void cancel(Context ctx, int id) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	public static void cancel(Context ctx, String tag, int id) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, id);
	}
}
