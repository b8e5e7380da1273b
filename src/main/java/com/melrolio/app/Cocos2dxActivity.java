/*
 * Same lifecycle forwarding to ActivityManager as com.melrolio.app.Activity, for cocos2d-x
 * activities. Here the manager hook runs before super in every callback, including start and
 * resume. Exceptions thrown by the base onDestroy are swallowed, and the activity has already been
 * removed from the manager's set by then.
 */
package com.melrolio.app;

import android.os.Bundle;

public class Cocos2dxActivity extends org.cocos2dx.lib.Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The manager hooks run before super, unlike com.melrolio.app.Activity, so tracking and the
		// restart check happen before cocos2d-x sets up the activity.
		ActivityManager.onCreate(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		ActivityManager.onRestart(this);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		ActivityManager.onStart(this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		ActivityManager.onResume(this);
		super.onResume();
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

	@Override
	public void onTrimMemory(int level) {
		ActivityManager.onTrimMemory(this, level);
		super.onTrimMemory(level);
	}
}
