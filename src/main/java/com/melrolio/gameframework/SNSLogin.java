package com.melrolio.gameframework;

import android.app.Activity;

import com.melrolio.framework.net.MelrolioNetManager;

/**
 * Base of a game-center (SNS) login. GameFramework drives it on the UI thread; the subclass talks
 * to its SDK and reports through onLogin.
 */
public abstract class SNSLogin {
	public enum LoginResult {
		Registered(0), NotRegistered(1), Canceled(2);

		public final int code;

		LoginResult(int code) {
			this.code = code;
		}
	}

	protected final Activity activity;
	protected boolean mExitEnable = false;

	protected SNSLogin(int gcType, Activity activity) {
		this.activity = activity;
		// Set in the constructor, so the net manager knows the game-center type as soon as a login
		// object exists.
		MelrolioNetManager.setGCType(gcType);
	}

	/**
	 * A null result is a successful login, reported as Registered once the account has logged in
	 * to the passport server, and as NotRegistered before that.
	 */
	protected void onLogin(LoginResult result, String message) {
		if (result == null) {
			// Registered only once invokeLoginToPassport has set the cache flag for this activity.
			result = SNSLoginResultCache.isRegistered(activity) ? LoginResult.Registered
					: LoginResult.NotRegistered;
		}
		GameFramework.onSNSLogin(result, message);
	}

	void invokeLoginToPassport() {
		// From here on, a successful onLogin reports Registered instead of NotRegistered.
		SNSLoginResultCache.setRegistered(activity);
	}

	void invokeLogin(boolean isFake) {
		// isFake is ignored. The SDK login always runs without account selection.
		login(false);
	}

	void invokeOnActivityResume() {
		onActivityResume();
	}

	void invokeOnActivityStop() {
		onActivityStop();
	}

	protected abstract void showFloatView(boolean show);

	protected abstract String OnOfficalWebsite();

	protected abstract void showLogin(boolean selectAccount);

	protected abstract void onNeedResume();

	protected abstract void login(boolean selectAccount);

	protected abstract void logout();

	protected boolean exit() {
		return false;
	}

	protected void onActivityCreate() {
	}

	protected void onActivityStart() {
	}

	protected void onActivityResume() {
	}

	protected void onActivityPause() {
	}

	protected void onActivityStop() {
	}

	protected void onActivityDestroy() {
	}

	protected void onExit() {
	}

	protected boolean onQuitConfirm() {
		return false;
	}

	protected void onSubmitExtendData(String data) {
	}

	protected void setInGame(boolean inGame) {
	}

	protected void setCanSelectServer(boolean canSelectServer) {
	}

	protected void showMain() {
	}

	protected void showToolBar(boolean show) {
	}
}
