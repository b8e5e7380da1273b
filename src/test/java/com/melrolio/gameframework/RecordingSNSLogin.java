package com.melrolio.gameframework;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * An SNS login that records the hooks GameFramework calls on it.
 */
public class RecordingSNSLogin extends SNSLogin {
	/**
	 * One entry per hook call in call order, for example "showFloatView(true)" then
	 * "onNeedResume".
	 */
	public final List<String> calls = new ArrayList<String>();

	public RecordingSNSLogin(Activity activity) {
		// Passes the framework's own GC type, so the superclass is set up as for the running game.
		super(GameFramework.getGCType(), activity);
	}

	@Override
	protected void showFloatView(boolean show) {
		calls.add("showFloatView(" + show + ")");
	}

	@Override
	protected void onNeedResume() {
		calls.add("onNeedResume");
	}

	@Override
	protected void onExit() {
		calls.add("onExit");
	}

	@Override
	protected String OnOfficalWebsite() {
		// The test supplies no website.
		return null;
	}

	@Override
	protected void showLogin(boolean selectAccount) {
	}

	@Override
	protected void login(boolean selectAccount) {
	}

	@Override
	protected void logout() {
	}
}
