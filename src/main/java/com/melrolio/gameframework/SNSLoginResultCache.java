/*
 * Records in private shared preferences whether the login for the current game-center type and
 * name reached the Registered result.
 */
package com.melrolio.gameframework;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolio.framework.net.MelrolioNetManager;

class SNSLoginResultCache {
	static final int NOT_EXISTS = -1;
	private static final String name = "sns.login.state";
	
	private static SharedPreferences getData(Context ctx) {
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	private static String getKey() {
		StringBuilder sb = new StringBuilder();
		// The key is type, then "@", then name, so each pair keeps its own entry.
		sb.append(MelrolioNetManager.getGCType()).append("@").append(MelrolioNetManager.getGCName());
		return sb.toString();
	}
	
	static boolean isRegistered(Context ctx) {
		// A missing key reads as NOT_EXISTS, so with nothing stored this returns false.
		return getData(ctx).getInt(getKey(), NOT_EXISTS) == SNSLogin.LoginResult.Registered.code;
	}
	
	static void setRegistered(Context ctx) {
		getData(ctx).edit().putInt(getKey(), SNSLogin.LoginResult.Registered.code).commit();
	}
}
