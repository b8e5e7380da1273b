/*
 * Tracks live activities in a static set: an activity is added in onCreate and removed in
 * onDestroy. Each callback is logged through Application.debugLifeCircle, and pause/resume also
 * reach AutoClose. onCreate additionally runs Application.checkRestart and makes a shortcut for
 * FirstActivity instances. Application.finish calls clear() to finish every tracked activity
 * before the process is killed.
 */
package com.melrolio.app;

import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.util.MelrolioUtil;

import java.util.HashSet;

final class ActivityManager {
	/**
	 * Holds strong references until onDestroy, and is not synchronized.
	 */
	private static HashSet<android.app.Activity> activities = new HashSet<android.app.Activity>();

	static void onCreate(android.app.Activity activity) {
		MelrolioLog.i(activity.getClass().getName() + "@" + "onCreate");
		activities.add(activity);
		// Called on every create, but it only acts while Application has not yet stored a launch
		// intent.
		Application.checkRestart(activity);
		if (activity instanceof FirstActivity) {
			MelrolioUtil.createShortCut(activity);
		}
	}

	static void onRestart(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onRestart");
	}

	static void onStart(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onStart");
	}

	static void onResume(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onResume");
		AutoClose.onResume(activity);
	}

	static void onPause(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onPause");
		AutoClose.onPause(activity);
	}

	static void onStop(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onStop");
	}

	static void onDestroy(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onDestroy");
		activities.remove(activity);
	}

	static void onLowMemory(android.app.Activity activity) {
		Application.debugLifeCircle(activity, "onLowMemory");
	}

	static void onTrimMemory(android.app.Activity activity, int level) {
		Application.debugLifeCircle(activity, "onTrimMemory");
	}

	static void clear() {
		// Finishing works from a copy of an already-emptied set, so any removal that finish()
		// triggers cannot change the collection being looped over.
		android.app.Activity[] snapshot = activities
				.toArray(new android.app.Activity[activities.size()]);
		activities.clear();
		for (android.app.Activity activity : snapshot) {
			activity.finish();
		}
	}
}
