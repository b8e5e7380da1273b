/*
 * Stand-in for the Downjoy SDK, a sign-in and payment service that is not rebuilt here. Its dialogs
 * answer at once, on the caller's thread:
 * - login answers 2000 with a user of this device, made on the first login and kept after it, and
 *   a new token each time; answerNextLogin makes the next login answer otherwise (2002 cancels);
 * - exit answers 2000 (confirmed);
 * - payment answers 2001 (unpaid); only answerNextPayment, called by a test, changes the next one.
 * Every call is printed and recorded in calls.
 */
package com.downjoy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Downjoy {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static Downjoy instance;
	private static String umid;
	private static int nextLoginStatus = 2000;
	private static int nextPaymentStatus = 2001;

	private LogoutListener logoutListener;
	private boolean loggedIn;

	public static void answerNextLogin(int status) {
		nextLoginStatus = status;
	}

	public static void answerNextPayment(int status) {
		nextPaymentStatus = status;
	}

	public static Downjoy getInstance() {
		return instance;
	}

	public static Downjoy getInstance(Context ctx, String merchantId, String appId, String serverSeqNum,
			String appKey, InitListener initListener) {
		if (instance == null) {
			instance = new Downjoy();
			record("init(" + merchantId + ", " + appId + ", " + serverSeqNum + ")");
			initListener.onInitComplete();
		}
		return instance;
	}

	private static void record(String call) {
		System.out.println("downjoy: " + call);
		calls.add(call);
	}

	public void showDownjoyIconAfterLogined(boolean show) {
		record("showDownjoyIconAfterLogined(" + show + ")");
	}

	public void setInitLocation(int location) {
		record("setInitLocation(" + location + ")");
	}

	public void setLogoutListener(LogoutListener listener) {
		logoutListener = listener;
	}

	public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
		int status = nextLoginStatus;
		nextLoginStatus = 2000;
		record("openLoginDialog -> " + status);
		if (status != 2000) {
			listener.callback(status, null);
			return;
		}
		if (umid == null) {
			umid = String.valueOf(100000000 + new Random().nextInt(900000000));
		}
		loggedIn = true;
		listener.callback(status, new LoginInfo(umid, UUID.randomUUID().toString(), "Player" + umid));
	}

	public void logout(Activity activity) {
		record("logout");
		if (logoutListener == null) {
			return;
		}
		if (loggedIn) {
			loggedIn = false;
			logoutListener.onLogoutSuccess();
		} else {
			logoutListener.onLogoutError("not logged in");
		}
	}

	public void openExitDialog(Activity activity, CallbackListener<String> listener) {
		record("openExitDialog -> 2000");
		listener.callback(2000, null);
	}

	public void openPaymentDialog(Activity activity, float money, String productName, String body, String extInfo,
			String serverName, String playerName, CallbackListener<String> listener) {
		int status = nextPaymentStatus;
		nextPaymentStatus = 2001;
		record("openPaymentDialog(" + money + ", " + productName + ", " + body + ", " + extInfo + ") -> " + status);
		listener.callback(status, status == 2000 ? UUID.randomUUID().toString() : null);
	}

	public void pause() {
		record("pause");
	}

	public void resume(Activity activity) {
		record("resume");
	}

	public void destroy() {
		record("destroy");
		instance = null;
	}
}
