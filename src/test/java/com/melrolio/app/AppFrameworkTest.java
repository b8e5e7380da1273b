/*
 * Drives com.melrolio.app through Robolectric activities: which activities Application tracks and
 * finishes together, how a FirstActivity is saved as launcher and relaunched by restart through an
 * alarm, how ExitGame reaches the SNS login, how auto close ends a backgrounded app, and how
 * DialogManager ticks and dismisses dialogs. The nested subclasses give each test an activity or
 * dialog of the kind it needs.
 */
package com.melrolio.app;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import com.melrolio.BattleShip.BattleShip;
import com.melrolio.gameframework.GameFramework;
import com.melrolio.gameframework.RecordingSNSLogin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The managed activities, restart, exit, auto close and dialogs of com.melrolio.app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFrameworkTest {
	/**
	 * Subclass of the package's Activity with no other role, so it is neither saved as launcher
	 * nor a game screen.
	 */
	public static class Plain extends Activity {
	}

	/**
	 * Being a FirstActivity, creating it saves its class name in the launcher preferences and
	 * installs a shortcut, as the second test checks.
	 */
	public static class Launcher extends Activity implements FirstActivity {
	}

	public static class GameScreen extends Cocos2dxActivity {
	}

	public static class TickDialog extends Dialog {
		int ticks;

		public TickDialog(Context context) {
			super(context);
		}

		@Override
		protected void onTick() {
			ticks++;
		}
	}

	public static class OtherDialog extends Dialog {
		public OtherDialog(Context context) {
			super(context);
		}
	}

	/** Forgets the launch intent, as a new process would. */
	private static void newProcess() throws Exception {
		// Clears the private static intent field of Application by reflection, so a test does not
		// see a launch intent left by an earlier test in the same process.
		Field intent = Application.class.getDeclaredField("intent");
		intent.setAccessible(true);
		intent.set(null, null);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void activitiesAreTrackedUntilDestroyedAndFinishedTogether() throws Exception {
		newProcess();
		android.app.Activity plain = Robolectric.buildActivity(Plain.class).create().get();
		// not a FirstActivity and no launcher saved: the restart it asks for does nothing
		assertFalse(plain.isFinishing());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		android.app.Activity game = Robolectric.buildActivity(GameScreen.class).create().get();
		// Created and destroyed at once, so it must be dropped from the tracked activities and
		// left untouched by finish.
		android.app.Activity gone = Robolectric.buildActivity(Plain.class).create().destroy().get();

		Application.finish();
		assertTrue(plain.isFinishing());
		assertTrue(game.isFinishing());
		assertFalse(gone.isFinishing());
		// Application.finish also kills the process; Robolectric only records the kill, so the
		// test goes on.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void firstActivityIsRememberedAndRestartRelaunchesIt() throws Exception {
		newProcess();
		android.app.Activity launcher = Robolectric.buildActivity(Launcher.class).create().get();
		assertEquals(Launcher.class.getName(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("Launcher-Class", null));
		// A second creation of the launcher must not add another shortcut: exactly one
		// INSTALL_SHORTCUT broadcast, named BattleShip, is counted below.
		Robolectric.buildActivity(Launcher.class).create();
		int shortcuts = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				shortcuts++;
				assertEquals("BattleShip", intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			}
		}
		assertEquals(1, shortcuts);

		// The time is read just before restart so the alarm can be expected at exactly now + 500;
		// nothing moves Robolectric's clock in between.
		long now = SystemClock.elapsedRealtime();
		assertTrue(Application.restart());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(now + 500, alarm.triggerAtTime);
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Launcher.class.getName(), relaunch.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, relaunch.getFlags() & flags);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void exitGameReachesTheSnsLoginAndFinishes() throws Exception {
		// RecordingSNSLogin logs the calls it gets; it is set before the exit and cleared at the
		// end so later tests do not keep it.
		RecordingSNSLogin sns = new RecordingSNSLogin(null);
		GameFramework.setSNSLogin(sns);
		android.app.Activity plain = Robolectric.buildActivity(Plain.class).create().get();
		GameFramework.ExitGame();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("onExit"), sns.calls);
		assertTrue(plain.isFinishing());
		GameFramework.setSNSLogin(null);
	}

	private static ActivityController<Plain> inBackground() {
		ActivityController<Plain> controller = Robolectric.buildActivity(Plain.class).setup();
		// Robolectric's activity manager is given one process with the app's package name at
		// cached importance, so the app reads as being in the background.
		android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
		process.processName = RuntimeEnvironment.getApplication().getPackageName();
		process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		return controller;
	}

	@Test
	public void autoCloseExitsAfterFiveBackgroundMinutesUnlessResumedOrDisabled() {
		// A resume 5 s after the pause must stop the countdown, so even 400 s later nothing
		// finishes.
		ActivityController<Plain> resumed = inBackground();
		resumed.pause();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		resumed.resume();
		ShadowLooper.idleMainLooper(400, TimeUnit.SECONDS);
		assertFalse(resumed.get().isFinishing());

		// With AutoClose off, 400 s in the background do nothing; finally restores the flag since
		// it is static and shared with later tests.
		AutoClose.enabled = false;
		try {
			ActivityController<Plain> disabled = inBackground();
			disabled.pause();
			ShadowLooper.idleMainLooper(400, TimeUnit.SECONDS);
			assertFalse(disabled.get().isFinishing());
		} finally {
			AutoClose.enabled = true;
		}

		ActivityController<Plain> away = inBackground();
		away.pause();
		// the first check comes 10 s after the pause, then one a minute counts down five
		ShadowLooper.idleMainLooper(305, TimeUnit.SECONDS);
		assertFalse(away.get().isFinishing());
		// Per the count above, the exit falls at 10 + 5 × 60 = 310 s after the pause: later than
		// the 305 s checked, and within these 10 more.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(away.get().isFinishing());
	}

	@Test
	public void dialogsTickAndAreDismissedByActivityTypeAllLaterAndOnRelogin() throws Exception {
		android.app.Activity host = Robolectric.buildActivity(Plain.class).setup().get();
		TickDialog first = new TickDialog(host);
		first.show();
		// 2.5 s of looper time must bring a shown dialog at least three ticks.
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertTrue(first.ticks >= 3);
		TickDialog second = new TickDialog(host);
		second.show();
		DialogManager.dismissAll(host);
		assertFalse(first.isShowing());
		assertFalse(second.isShowing());

		OtherDialog other = new OtherDialog(host);
		TickDialog ticking = new TickDialog(host);
		other.show();
		ticking.show();
		// Dismissing by class closes the TickDialog and leaves the OtherDialog showing; the call
		// without arguments then closes the rest.
		DialogManager.dismissAll(TickDialog.class);
		assertFalse(ticking.isShowing());
		assertTrue(other.isShowing());
		DialogManager.dismissAll();
		assertFalse(other.isShowing());

		TickDialog later = new TickDialog(host);
		later.show();
		// dismissLater marks the dialog as dismissing at once but keeps it showing until 1000 ms
		// of looper time have passed.
		later.dismissLater(1000);
		assertTrue(later.isDismissing());
		assertTrue(later.isShowing());
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertFalse(later.isShowing());

		BattleShip game = launch().get();
		OtherDialog onGame = new OtherDialog(game);
		onGame.show();
		// A -14 login notice closes the dialog on the game activity and reaches native with null
		// in place of the message given.
		GameFramework.getInstance().OnNotifyForLogin(-14, "anything");
		assertFalse(onGame.isShowing());
		await("notifyForLoginToNative(-14, null)");
	}
}
