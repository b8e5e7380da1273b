package com.melrolio.BattleShip;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import libgame.ShadowGameFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the Android host does (mvn -B test -Dtest=BattleShipLauncher): BattleShip is
 * created, started and resumed, left running past the launch picture's fade, and then paused,
 * stopped and destroyed. It prints what was on screen and what the start sent to the native game.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleShipLauncher {
	@Test
	public void launch() throws Exception {
		ActivityController<BattleShip> controller = Robolectric.buildActivity(BattleShip.class);
		controller.create().start().resume().visible();
		// Runs main-looper work posted up to 2 s ahead, which covers the launch picture's fade.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Thread.sleep(200); // lets the engine thread run what the start queued

		System.out.println("== on screen ==");
		print(controller.get().getWindow().getDecorView(), "");
		System.out.println("== native calls ==");
		// toArray takes a snapshot, because the engine thread may still be adding calls.
		for (String call : ShadowGameFramework.calls.toArray(new String[0])) {
			System.out.println(call);
		}
		// Torn down only after printing, so the tree printed is the resumed one.
		controller.pause().stop().destroy();
	}

	private static void print(View view, String indent) {
		// Anything that is neither VISIBLE nor GONE prints as invisible.
		String visibility = view.getVisibility() == View.VISIBLE ? "visible"
				: view.getVisibility() == View.GONE ? "gone" : "invisible";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ " " + visibility);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
