/*
 * Covers local notifications that native schedules through AddLocalNotify. Each one becomes an
 * alarm whose intent carries the ID, icon, title and message. When the alarm fires, the receiver
 * posts a notification only while the activity is paused. A later request with the same type
 * replaces the pending alarm, and ClearLocalNotify removes both pending alarms and posted
 * notifications. Firing an alarm is followed by draining the main looper, because the receiver's
 * work is delivered there.
 */
package com.melrolio.gameframework;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melrolio.BattleShip.BattleShip;
import com.melrolio.BattleShip.downjoy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Local notifications that native schedules, and what BattleShipReceiver makes of them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private ActivityController<BattleShip> controller;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void start() {
		controller = launch();
		Context app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The receiver runs through the main looper, so the looper must go idle before a notification
	 * can be checked.
	 */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmPostsTheNotificationWhileTheGameIsAwayAndClearCancelsAll() {
		// The "type" field becomes the notification ID and "delaySeconds" the alarm delay, so a 60
		// s delay should fire near now + 60000 ms. Five seconds of slack covers the time the test
		// itself takes.
		long now = System.currentTimeMillis();
		GameFramework.AddLocalNotify("{\"type\":3,\"delaySeconds\":60,\"message\":\"Fleet ready\"}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(Math.abs(alarm.triggerAtTime - (now + 60000)) < 5000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(3, fired.getIntExtra("Id", 0));
		// The icon and title are not in the JSON. They come from the app's icon and name.
		assertEquals(R.drawable.app_icon, fired.getIntExtra("Icon", 0));
		assertEquals("BattleShip", fired.getStringExtra("Title"));
		assertEquals("Fleet ready", fired.getStringExtra("Message"));

		// Pausing the activity puts the game away from the screen. Only then does a fired alarm
		// post a notification.
		controller.pause();
		fire(alarm);
		Notification notification = notifications.getNotification(3);
		assertEquals("BattleShip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Fleet ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification must open the BattleShip activity.
		assertEquals(BattleShip.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// One alarm is pending and one notification is posted, so clearing must remove both.
		GameFramework.AddLocalNotify("{\"type\":4,\"delaySeconds\":30,\"message\":\"Repairs done\"}");
		GameFramework.ClearLocalNotify();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, notifications.size());
	}

	@Test
	public void aLaterNotifyWithTheSameTypeReplacesTheEarlierOne() {
		// The same type is scheduled twice. Only the second alarm, with its own message, may
		// remain.
		GameFramework.AddLocalNotify("{\"type\":14,\"delaySeconds\":60,\"message\":\"first\"}");
		GameFramework.AddLocalNotify("{\"type\":14,\"delaySeconds\":90,\"message\":\"second\"}");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("second", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("Message"));
	}

	@Test
	public void alarmPostsNothingWhileTheGameIsOnScreen() {
		// The activity is still resumed here, so firing the alarm must post nothing.
		GameFramework.AddLocalNotify("{\"type\":5,\"delaySeconds\":1,\"message\":\"Ahoy\"}");
		fire(alarms.peekNextScheduledAlarm());
		assertNull(notifications.getNotification(5));
	}

	@Test
	public void notificationWithNoDelayIsPostedAtOnce() {
		// With no delay set, Notify posts at once and schedules no alarm.
		SimpleNotification notify = new SimpleNotification();
		notify.setId(6);
		notify.setTitle("BattleShip");
		notify.setMessage("Now");
		notify.Notify(RuntimeEnvironment.getApplication());
		assertEquals("Now", notifications.getNotification(6).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
