/*
 * Exercises the static GameFramework helpers that native calls for text fitting, date formatting,
 * URL coding, bad-word checks and masking, web and store links, app resources and assets, files
 * and sound. The app is launched before each test so the framework has its context. Where a result
 * depends on the environment, the test fixes it first: the time zone is set to UTC, a browser is
 * registered, and sound calls are polled for.
 */
package com.melrolio.gameframework;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextPaint;
import android.webkit.WebView;

import com.melrolio.BattleShip.downjoy.R;
import com.melrolio.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The helpers that native calls: text, web, resources and sound.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHelpersTest {
	@Before
	public void start() {
		launch();
	}

	@Test
	public void textHelpers() throws Exception {
		// Even with plenty of width (1000), only the text before the newline is kept.
		assertEquals("Fleet", GameFramework.adjustText("Fleet\nready", null, 16, 1000, 1));
		TimeZone zone = TimeZone.getDefault();
		// formatDate uses the default zone, so UTC is set here and restored in the finally block
		// to keep other tests unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2024-05-01 13:10:00", GameFramework.formatDate(0, 1714569000));
			// Zero seconds gives the start of the Unix epoch, so the second argument is taken as
			// seconds, not milliseconds.
			assertEquals("1970-01-01 00:00:00", GameFramework.formatDate(0, 0));
		} finally {
			TimeZone.setDefault(zone);
		}
		String text = "a b&c=d/ü";
		// Spaces, reserved characters and a non-ASCII letter must survive a round trip, and the
		// encoded form must contain no spaces.
		assertEquals(text, GameFramework.urlDecode(GameFramework.urlEncode(text)));
		assertFalse(GameFramework.urlEncode(text).contains(" "));
		assertTrue(GameFramework.checkBadWords("Steady as she goes"));
		// The check returns true for clean text and false when a listed word appears, whatever its
		// case.
		assertFalse(GameFramework.checkBadWords("You IDIOT"));
		long megabytes = new JSONObject(GameFramework.getSystemInfo()).getLong("totalMemory");
		assertTrue(megabytes > 0);
	}

	@Test
	public void adjustTextKeepsTheLongestPrefixThatFitsButNeverLessThanMinlen() {
		String text = "Battleship Invincible";
		TextPaint paint = new TextPaint();
		paint.setTextSize(20);
		// The width is set to exactly what "Battleship..." needs at size 20, so that is the
		// longest prefix plus ellipsis that fits.
		float width = paint.measureText("Battleship...");
		assertEquals("Battleship...", GameFramework.adjustText(text, null, 20, (int) width, 1));
		// With width 1 nothing fits, but minlen 14 still keeps "Battleship Inv", which is 10 + 1 +
		// 3 characters, before the ellipsis.
		assertEquals("Battleship Inv...", GameFramework.adjustText(text, null, 20, 1, 14));
	}

	@Test
	public void badWordsAreMaskedLetterForLetter() {
		// Each letter of a listed word becomes one asterisk whatever its case: STUPID gives six,
		// idiot gives five. The punctuation stays.
		assertEquals("What a ****** move, *****!", GameFramework.replaceBadWords("What a STUPID move, idiot!"));
		assertEquals("**** **** ok", GameFramework.replaceBadWords("Damn damn ok"));
		String clean = "All clear";
		// When nothing matches, the same String instance comes back.
		assertSame(clean, GameFramework.replaceBadWords(clean));
	}

	@Test
	public void visitWebOpensStorePagesFallingBackToTheWebPage() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With activity checking on, a started intent no activity can handle fails. The browser
		// registered below handles http and https.
		app.checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		String pkg = "com.melrolio.BattleShip.downjoy";

		// The "market" and "amzn" keywords each open a store page for the app's own package.
		assertTrue(GameFramework.visitWeb("market"));
		assertEquals("https://play.google.com/store/apps/details?id=" + pkg, app.getNextStartedActivity().getDataString());
		assertTrue(GameFramework.visitWeb("amzn"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + pkg, app.getNextStartedActivity().getDataString());
		assertTrue(GameFramework.visitWeb("http://example.com/fleet"));
		Intent view = app.getNextStartedActivity();
		assertEquals(Uri.parse("http://example.com/fleet"), view.getData());
		// A plain web URL is opened as a view intent with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Nothing handles the custom scheme, so visitWeb reports false.
		assertFalse(GameFramework.visitWeb("harbor://dock"));

		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		// An ordinary URL loads in the given WebView and starts no activity.
		assertTrue(GameFramework.loadUrl(webView, "https://example.com/news"));
		assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
		assertNull(app.getNextStartedActivity());
		// The "melrolio:" prefix turns the rest into a visitWeb keyword, here the store page, in
		// place of a page load.
		assertTrue(GameFramework.loadUrl(webView, "melrolio:market"));
		assertEquals("https://play.google.com/store/apps/details?id=" + pkg, app.getNextStartedActivity().getDataString());
	}

	@Test
	public void resourcesAndFilesForNative() throws Exception {
		assertEquals("BattleShip", GameFramework.getString("app_name"));
		// A missing string gives an empty string, but a missing drawable ID throws
		// NotFoundException.
		assertEquals("", GameFramework.getString("nope"));
		assertNotNull(GameFramework.getDrawable("welcome"));
		try {
			GameFramework.getDrawableID("nope");
			throw new AssertionError("no drawable is named nope");
		} catch (Resources.NotFoundException expected) {
		}
		byte[] icon = GameFramework.loadImageData("app_icon");
		// The image data starts with the PNG file signature, so raw encoded bytes are returned,
		// not decoded pixels.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(icon, 4));
		assertArrayEquals(new String[] { "damn", "idiot", "stupid" }, GameFramework.getStringArray("bad_words_array"));
		assertEquals("BattleShip", GameFramework.getAppName());
		assertEquals(R.drawable.app_icon, GameFramework.getAppIconID());

		// The asset bytes must match the font file in the source tree exactly. A missing asset
		// gives null.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/fonts/OptimusPrinceps.ttf").toPath()),
				GameFramework.loadFileFromAssets("fonts/OptimusPrinceps.ttf"));
		assertNull(GameFramework.loadFileFromAssets("fonts/none.ttf"));

		File file = File.createTempFile("level", ".dat");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// loadResource reads a file-system path. An empty path gives null.
		assertArrayEquals(new byte[] { 1, 2, 3 }, GameFramework.loadResource(file.getPath()));
		assertNull(GameFramework.loadResource(""));
		file.delete();
	}

	@Test
	public void soundIsHandedToTheEngine() throws Exception {
		// played is a shared static record, so it is cleared to keep other tests' calls out.
		Cocos2dxHelper.played.clear();
		GameFramework.playBackgroundMusic("music/bg.mp3", true);
		GameFramework.playEffect("/sdcard/boom.wav", false);
		GameFramework.playEffect("sfx/splash.wav");
		long deadline = System.currentTimeMillis() + 5000;
		// The engine calls arrive on another thread, so the test polls for at most five seconds
		// for all three.
		while (Cocos2dxHelper.played.size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		File files = Application.mApp.getFilesDir();
		// Relative paths resolve under the app's files directory, and absolute paths pass through
		// unchanged. The one-argument playEffect plays without looping.
		assertEquals(java.util.List.of("playBackgroundMusic(" + new File(files, "music/bg.mp3").getAbsolutePath() + ", true)",
				"playEffect(/sdcard/boom.wav, false)",
				"playEffect(" + new File(files, "sfx/splash.wav").getAbsolutePath() + ", false)"), Cocos2dxHelper.played);
	}
}
