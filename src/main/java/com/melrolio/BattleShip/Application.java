/*
 * Sets com.melrolio.app.Application.mApp before super.onCreate so that class's static preference,
 * restart and logging helpers have a Context from the very start of the process. It then hands
 * GameFramework a fresh com.melrolio.app.Application instance. The remaining callbacks only log
 * and pass on to the platform implementation.
 */
package com.melrolio.BattleShip;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.gameframework.GameFramework;

/**
 * Process-level Application that publishes itself through com.melrolio.app.Application.mApp and logs
 * lifecycle events.
 */
public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		com.melrolio.app.Application.mApp = this;
		super.onCreate();
		GameFramework.setApplication(new com.melrolio.app.Application());
		MelrolioLog.i("App onCreate");
	}

	@Override
	public void onTerminate() {
		MelrolioLog.i("App onTerminate");
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MelrolioLog.i("App onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		MelrolioLog.i("App onLowMemory");
		super.onLowMemory();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		MelrolioLog.i("App onTrimMemory %1$d", level);
		super.onTrimMemory(level);
	}
}
