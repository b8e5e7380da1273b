/*
 * Ends the game once the app has stayed in the background for about five minutes. onPause resets
 * the counter and posts the runnable after 10 s. Each run counts down one step if the app is not
 * in the foreground and then posts itself again one minute later. onResume removes the pending
 * run. Example: pausing at 0 s gives runs at 10, 70, 130, 190 and 250 s that take the counter from
 * 5 to 0, and ExitGame is called at 310 s.
 */
package com.melrolio.app;

import android.content.Context;

import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.gameframework.GameFramework;
import com.melrolio.util.MelrolioUtil;

public final class AutoClose implements Runnable {
	private static final String TAG = "AutoClose";

	private static final long MINUTE = 60 * 1000;
	private static final int MAX_TIMES = 5;
	private static int leftTimes = MAX_TIMES;
	private static Context appContext;
	private static final Runnable closeRunnable = new AutoClose();
	/**
	 * When false, both hooks cancel any pending run and drop the stored context instead of
	 * scheduling.
	 */
	public static boolean enabled = true;

	private static void cancel() {
		GameFramework.removeUICallbacks(closeRunnable);
		appContext = null;
	}

	static void onPause(android.app.Activity activity) {
		if (!enabled) {
			cancel();
			return;
		}

		appContext = activity.getApplicationContext();
		leftTimes = MAX_TIMES;
		GameFramework.postOnUIThread(closeRunnable, 10000L);
	}

	static void onResume(android.app.Activity activity) {
		if (!enabled) {
			cancel();
			return;
		}

		// The counter is below MAX_TIMES only if at least one background minute was counted, so
		// the log line marks a countdown that was actually underway.
		if (leftTimes < MAX_TIMES) {
			MelrolioLog.d(TAG, "Canceled");
		}
		GameFramework.removeUICallbacks(closeRunnable);
	}

	private AutoClose() {
	}

	@Override
	public void run() {
		if (leftTimes <= 0) {
			MelrolioLog.d(TAG, "killProcess %d", android.os.Process.myPid());
			GameFramework.ExitGame();
			return;
		}

		// While the app is in the foreground the count stays the same but polling goes on each
		// minute.
		if (!MelrolioUtil.isAppOnForeground(appContext)) {
			MelrolioLog.d(TAG, "will close in " + leftTimes + " minutes");
			--leftTimes;
		}

		GameFramework.postOnUIThread(this, MINUTE);
	}
}
