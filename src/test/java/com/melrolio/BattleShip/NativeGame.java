package com.melrolio.BattleShip;

import com.melrolio.gameframework.GameFramework;

import java.io.IOException;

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

	public static synchronized GameServer server() throws IOException {
		if (server == null) {
			server = new GameServer();
		}
		return server;
	}

	public static ActivityController<BattleShip> launch() {
		ShadowGameFramework.calls.clear();
		return Robolectric.buildActivity(BattleShip.class).setup();
	}

	/** GameFramework.initialize as native calls it, with the stand-in's URL as the register URL. */
	public static void initialize(boolean useSocket) throws IOException {
		String url = server().url("/passport");
		GameFramework.initialize("battleship", url, url, "IP", "PORT", "1.0", useSocket);
	}

	/** Runs the UI thread until native gets a call that starts with prefix, and returns that call. */
	public static String await(String prefix) throws InterruptedException {
		return await(prefix, "");
	}

	/** As await(prefix), for a call that also ends with suffix. */
	public static String await(String prefix, String suffix) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			for (String call : ShadowGameFramework.calls.toArray(new String[0])) {
				if (call.startsWith(prefix) && call.endsWith(suffix)) {
					return call;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("native never got " + prefix + ", only " + ShadowGameFramework.calls);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
