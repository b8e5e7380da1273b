/*
 * Checks what creating BattleShip sets up before it starts: the launch screen's spinner and
 * picture, the locale command sent to native, the game-center type and the billing backend. It
 * then checks that the picture is gone once the activity has run a little over two seconds past
 * resume.
 */
package com.melrolio.BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolio.billing.BillingService;
import com.melrolio.gameframework.GameFramework;

import java.util.concurrent.TimeUnit;
import java.util.Locale;

import libgame.ShadowGameFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BattleShipTest {
	@Test
	public void startShowsSpinnerAndFadesTheLaunchPicture() {
		// The recorded native calls are shared by every test in the process, so they are cleared
		// before the activity is built; otherwise an earlier test's calls could satisfy the locale
		// check.
		ShadowGameFramework.calls.clear();
		ActivityController<BattleShip> controller = Robolectric.buildActivity(BattleShip.class).create();
		BattleShip activity = controller.get();

		// content holds the GL view's frame, then the spinner layer, then the welcome layer
		ViewGroup content = activity.findViewById(android.R.id.content);
		ImageView spinner = (ImageView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		ImageView welcome = (ImageView) ((ViewGroup) content.getChildAt(2)).getChildAt(0);
		assertEquals(8, ((AnimationDrawable) spinner.getDrawable()).getNumberOfFrames());
		assertEquals(View.VISIBLE, welcome.getVisibility());

		Locale locale = Locale.getDefault();
		// The expected code is language, an underscore and country, all lower case: a default of
		// en_US gives commandToNative(-1000, en_us).
		String localeCode = (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase(Locale.ENGLISH);
		assertTrue(ShadowGameFramework.calls.contains("commandToNative(-1000, " + localeCode + ")"));
		assertEquals(15, GameFramework.getGCType());
		assertSame(com.melrolio.billing.downjoy.BillingService.class, BillingService.getInstance().getClass());

		controller.start().resume();
		// Advances the main looper's clock by 2100 ms so the delayed fade of the welcome picture
		// runs and leaves it GONE.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, welcome.getVisibility());
		controller.pause().stop().destroy();
	}
}
