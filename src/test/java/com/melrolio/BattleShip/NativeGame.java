package com.melrolio.BattleShip;

import com.melrolio.gameframework.GameFramework;

import java.io.IOException;
import java.util.concurrent.Callable;

import gameserver.GameServer;
import libgame.ShadowGameFramework;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host's and the native game's parts in tests: launches BattleShip, initializes the game
 * against the game-server stand-in, and waits for what the framework sends back to native.
 */
public final class NativeGame {
	private static GameServer server;

	/**
	 * A single server for the whole run, started on first use. Synchronized so that two callers
	 * can't each start one.
	 */
	public static synchronized GameServer server() throws IOException {
		if (server == null) {
			server = new GameServer();
		}
		return server;
	}

	public static ActivityController<BattleShip> launch() {
		ShadowGameFramework.calls.clear();
		// setup() runs create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(BattleShip.class).setup();
	}

	/** GameFramework.initialize as native calls it, with the stand-in's URL as the register URL. */
	public static void initialize(boolean useSocket) throws IOException {
		String url = server().url("/passport");
		// The same URL is passed for both URL arguments.
		GameFramework.initialize("battleship", url, url, "IP", "PORT", "1.0", useSocket);
	}

	/** Runs the UI thread until native gets a call that starts with prefix, and returns that call. */
	public static String await(String prefix) throws Exception {
		return await(prefix, "");
	}

	/** As await(prefix), for a call that also ends with suffix. */
	public static String await(final String prefix, final String suffix) throws Exception {
		final String[] found = new String[1];
		waitUntil("native never got " + prefix + "..." + suffix, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The last matching call wins, so a repeated call yields the newest one.
				for (String call : ShadowGameFramework.calls.toArray(new String[0])) {
					if (call.startsWith(prefix) && call.endsWith(suffix)) {
						found[0] = call;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Runs the UI thread until the condition holds, for up to 30 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// A condition that holds on the first try returns without idling the looper.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError(what + "; native got " + ShadowGameFramework.calls);
			}
			ShadowLooper.idleMainLooper();
			// The pause lets other threads post work before the next idle.
			Thread.sleep(20);
		}
	}
}
