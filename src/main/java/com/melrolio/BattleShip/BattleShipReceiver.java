/*
 * Turns a scheduled "com.melrolio.gameframework.SimpleNotification" broadcast into a system
 * notification, but only while BattleShip is not active. Id, icon, title and message come from the
 * intent extras, and tapping the notification opens BattleShip.
 */
package com.melrolio.BattleShip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.gameframework.NotificationReceiver;

public class BattleShipReceiver extends NotificationReceiver {
	/**
	 * Written by BattleShip: true in onCreate and onResume, false in onPause.
	 */
	public static boolean mActivityActive = false;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		MelrolioLog.i("BattleShipReceiver onReceive .");
		// This brace-less if covers the whole block below, so while the activity is active the
		// broadcast is dropped and delAlarmIntent is not called.
		if (!mActivityActive)
		if (intent.getAction().equals("com.melrolio.gameframework.SimpleNotification")) {
			// A missing Id or Icon reads as 0. Posting again with the same Id replaces the earlier
			// notification.
			int id = intent.getIntExtra("Id", 0);
			int icon = intent.getIntExtra("Icon",
					0);
			String title = intent
					.getStringExtra("Title");
			String message = intent
					.getStringExtra("Message");

			NotificationManager notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(icon, message,
					System.currentTimeMillis());

			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
					new Intent(ctx, BattleShip.class), 0);

			// Auto-cancel removes the notification once it is tapped, and DEFAULT_ALL turns on the
			// default sound, vibration and lights.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.setLatestEventInfo(ctx, title, message,
					pendingIntent);

			notificationManager.notify(id, notification);
			delAlarmIntent(intent);
		}
	}
}
