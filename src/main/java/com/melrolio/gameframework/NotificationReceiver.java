/*
 * Turns a delivered alarm broadcast back into a notification shown at once. It also keeps a
 * process-wide list of the alarm intents that SimpleNotification schedules, so they can be
 * cancelled later and dropped once they fire.
 */
package com.melrolio.gameframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * These are the receiver and activity classes that SimpleNotification targets; set them before
	 * posting or scheduling anything.
	 */
	public static Class<?> mReceiverClass = null;
	public static Class<?> mActivityClass = null;
	/**
	 * Held only in memory, so alarms scheduled before the process restarted are not in it.
	 */
	public static ArrayList<Intent> mAlarmIntents = new ArrayList<Intent>();

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("com.melrolio.gameframework.SimpleNotification")) {
			int id = intent.getIntExtra("Id", 0);
			int icon = intent.getIntExtra("Icon", 0);
			String title = intent.getStringExtra("Title");
			String message = intent.getStringExtra("Message");
			// The rebuilt notification keeps the default zero delay, so Notify posts it straight
			// away instead of scheduling it again.
			SimpleNotification notify = new SimpleNotification();
			notify.setId(id);
			notify.setIcon(icon);
			notify.setTitle(title);
			notify.setMessage(message);
			notify.Notify(ctx);

			delAlarmIntent(intent);
		}
	}

	public static void addAlarmIntent(Intent intent) {
		mAlarmIntents.add(intent);
	}

	public static void delAlarmIntent(Intent intent) {
		int id = intent.getIntExtra("Id", 0);
		String message = intent.getStringExtra("Message");
		for (Iterator<Intent> it = mAlarmIntents.iterator(); it.hasNext();) {
			Intent i = it.next();
			if (i.getIntExtra("Id", 0) == id
					&& i.getStringExtra("Message").equals(message)) {
				// Breaking right after the removal keeps the iterator from advancing over a
				// changed list; only the first entry matching both Id and Message is removed.
				mAlarmIntents.remove(i);
				break;
			}
		}
	}

	public static void clearAllAlarmIntents() {
		mAlarmIntents.clear();
	}
}
