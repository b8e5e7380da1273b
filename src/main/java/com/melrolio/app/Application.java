/*
 * Static process helpers built on mApp. They keep the first activity's intent and store the
 * launcher class name in the "launcher" preferences. checkRestart runs for each created activity.
 * If a fresh process starts on an activity that is not a FirstActivity, restart() sets an alarm to
 * relaunch the saved launcher class 500 ms later and then kills the process through finish().
 */
package com.melrolio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melrolio.framework.util.MelrolioLog;

public class Application {
	private static final String CLASSNAME = "Launcher-Class";
	/**
	 * Must be set before any helper that touches preferences or the system services;
	 * BattleShip.Application.onCreate sets it first thing.
	 */
	public static android.app.Application mApp = null;

	/**
	 * Produces tags like "com.x.Foo@1b2c3d: onResume", with the identity hash in hex so separate
	 * instances of one class can be told apart.
	 */
	static void debugLifeCircle(Context ctx, String format, Object... args) {
		MelrolioLog.d("AppLifeCircle", ctx.getClass().getName() + "@"
				+ Integer.toHexString(System.identityHashCode(ctx)) + ": "
				+ format, args);
	}

	/**
	 * Set once per process by the first activity created; null means no activity has been created
	 * yet.
	 */
	private static Intent intent = null;

	private static SharedPreferences getPreferences() {
		return mApp.getSharedPreferences("launcher", Context.MODE_PRIVATE);
	}

	private static void saveLauncherClassName() {
		getPreferences().edit()
				.putString(Application.CLASSNAME,
						intent.getComponent().getClassName()).commit();
	}

	private static String loadLauncherClassName() {
		return getPreferences().getString(Application.CLASSNAME, "");
	}

	static void checkRestart(android.app.Activity activity) {
		// Both flags are computed before intent is assigned, because once it is set both would be
		// false. Examples: a FirstActivity as the first activity gives save; any other class as
		// the first activity gives restart.
		boolean shouldSave = activity instanceof FirstActivity && intent == null;
		boolean shouldRestart = !(activity instanceof FirstActivity)
				&& intent == null;

		if (intent == null) {
			intent = activity.getIntent();
		}

		if (shouldSave) {
			saveLauncherClassName();
		}

		if (shouldRestart) {
			restart();
		}
	}

	/**
	 * For launch activities that do not implement FirstActivity. Only the first call in a process
	 * has any effect.
	 */
	public static void registerFirstActivity(android.app.Activity activity) {
		if (intent == null) {
			intent = activity.getIntent();
			saveLauncherClassName();
		}
	}

	public static Intent getIntent() {
		return intent;
	}

	public static boolean restart() {
		if (Application.intent == null) {
			return false;
		}

		final String launcherClassName = loadLauncherClassName();
		// The saved name lasts across processes, but if it was never saved there is nothing to
		// start.
		if (TextUtils.isEmpty(launcherClassName)) {
			return false;
		}

		final long restartDelay = 500L;
		debugLifeCircle(mApp, "will restart in %d ms", restartDelay);

		// 启动应用
		Intent intent = new Intent(Application.intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK together with CLEAR_TASK makes the relaunch begin in a fresh task rather than
		// on top of the old activities.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The copy keeps the original action and extras, but its component is swapped for the
		// saved launcher class.
		intent.setClassName(mApp.getPackageName(), launcherClassName);
		PendingIntent pendingIntent = PendingIntent.getActivity(mApp, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mApp
				.getSystemService(Context.ALARM_SERVICE);
		// The wakeup alarm fires 500 ms after now even if the device sleeps. It is set before
		// finish(), because finish() kills this process.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + restartDelay, pendingIntent);

		finish();
		return true;
	}

	/**
	 * 首先销毁所有的 Activity，然后结束掉应用。
	 */
	public static void finish() {
		ActivityManager.clear();
		debugLifeCircle(mApp, "killProcess %d", android.os.Process.myPid());
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
