/*
 * Base activity that reports every lifecycle callback to ActivityManager, which tracks live
 * activities, checks for a needed restart and drives the AutoClose timer. For create, restart,
 * start and resume, super runs first and the manager runs after it. For pause, stop, destroy and
 * the memory callbacks, the manager runs first.
 */
package com.melrolio.app;

import android.annotation.SuppressLint;
import android.os.Bundle;

/**
 * 此类主要用来管理 Activity 的生命周期。
 */
public class Activity extends android.app.Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.onCreate(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityManager.onRestart(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityManager.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManager.onResume(this);
	}

	@Override
	protected void onPause() {
		ActivityManager.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		ActivityManager.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The manager drops this activity from its set before super runs, so the removal still
		// happens even if super.onDestroy throws, which is swallowed below.
		ActivityManager.onDestroy(this);
		try {
			super.onDestroy();
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onLowMemory() {
		ActivityManager.onLowMemory(this);
		super.onLowMemory();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		ActivityManager.onTrimMemory(this, level);
		super.onTrimMemory(level);
	}
}
