/*
 * Checks MelrolioUtil's helpers one group at a time: time formatting, splitting, clamping, hex,
 * streams, JSON and SparseArray maps, bitmap clipping and scaling, locale, package and process
 * queries. It also checks MelrolioResourceHelper's writable paths and its static zip path. Tests
 * that change shared state (the default locale, the zip path) put it back before they end.
 */
package com.melrolio.util;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.melrolio.gameframework.GameFramework;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MelrolioUtil and MelrolioResourceHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class MelrolioUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void timeSplitClampAndHex() {
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds.
		assertEquals("01:02:05", MelrolioUtil.formatTime2HHMMSS(3725));
		// 360000 seconds is 100 hours, so the hours field grows past two digits instead of
		// wrapping.
		assertEquals("100:00:00", MelrolioUtil.formatTime2HHMMSS(360000));
		// A negative duration clamps to zero.
		assertEquals("00:00:00", MelrolioUtil.formatTime2HHMMSS(-5));
		// Empty fields are kept, including the trailing one that String.split would drop.
		assertArrayEquals(new String[] { "a", "b", "", "c", "" }, MelrolioUtil.split("a,b,,c,", ","));
		assertArrayEquals(new String[] { "" }, MelrolioUtil.split("", ","));
		// The bounds may come in either order: 5 lies between 1 and 10 and comes back unchanged,
		// while 42 clamps to 10.
		assertEquals(5, MelrolioUtil.mid(5, 10, 1));
		assertEquals(10, MelrolioUtil.mid(42, 1, 10));
		// Each byte is read as unsigned, so -1 gives ff and -128 gives 80.
		assertEquals("ff0f80", MelrolioUtil.toHex(new byte[] { -1, 15, -128 }));
	}

	@Test
	public void streamsAndMaps() throws Exception {
		byte[] data = new byte[10000];
		// A non-zero last byte makes a read that stops short or drops the tail fail the
		// comparison.
		data[9999] = 7;
		assertArrayEquals(data, MelrolioUtil.readFully(new ByteArrayInputStream(data)));
		DataInputStream marked = MelrolioUtil.getMarkDataInputStream(new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(data))));
		// A stream that already supports mark comes back as the same object.
		assertSame(marked, MelrolioUtil.getMarkDataInputStream(marked));
		// A stream without mark support is wrapped into one that has it.
		assertTrue(MelrolioUtil.getMarkDataInputStream(new ByteArrayInputStream(data) {
			@Override
			public boolean markSupported() {
				return false;
			}
		}).markSupported());

		JSONObject object = new JSONObject().put("b", 2).put("a", 1);
		assertEquals(2, MelrolioUtil.toMap(object).get("b"));
		assertEquals(List.of("x", 3), List.copyOf(MelrolioUtil.values(new JSONArray().put("x").put(3))));
		SparseArray<String> sparse = new SparseArray<String>();
		sparse.put(9, "nine");
		sparse.put(2, "two");
		// The keys come out ascending (2 before 9), not in insertion order.
		assertEquals(List.of(2, 9), List.copyOf(MelrolioUtil.toMap(sparse).keySet()));
		assertEquals(2, MelrolioUtil.entrySet(object).size());
	}

	@Test
	public void bitmapsAreClippedAndScaledDown() {
		Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Bitmap square = MelrolioUtil.clipSquareImage(wide);
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		// Clipping keeps the shorter side, 200, and recycles the source bitmap.
		assertTrue(wide.isRecycled());
		Bitmap already = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		// A bitmap that is already square is returned as it is.
		assertSame(already, MelrolioUtil.clipSquareImage(already));

		launch();
		// 48x48 into a 20x10 bound: the sample size is the smaller ratio, min(2, 4)
		Bitmap scaled = MelrolioUtil.decodeScaleBitmap(20, 10, GameFramework.loadImageData("app_icon"));
		assertEquals(24, scaled.getWidth());
	}

	@Test
	public void deviceAndPackageHelpers() {
		// The default locale is process-wide, so it is restored in finally even when an assertion
		// fails.
		Locale before = Locale.getDefault();
		try {
			// The resource-qualifier form "zh-rCN" must map to Locale.CHINA.
			MelrolioUtil.setLocale(ctx, "zh-rCN");
			assertEquals(Locale.CHINA, Locale.getDefault());
			assertTrue(MelrolioUtil.isCN());
		} finally {
			Locale.setDefault(before);
		}
		assertEquals("1.0", MelrolioUtil.getVersionName(ctx));
		assertEquals(1, MelrolioUtil.getVersionCode(ctx));
		// The test's own package counts as installed, and an unknown package name does not.
		assertTrue(MelrolioUtil.hasInstalled(ctx, ctx.getPackageName()));
		assertFalse(MelrolioUtil.hasInstalled(ctx, "org.example.none"));
		assertTrue(MelrolioUtil.isNetworkAvailable(ctx));

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = ctx.getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadowed process list holds one entry named after this package.
		shadowOf(activityManager).setProcesses(List.of(process));
		assertTrue(MelrolioUtil.isAppOnForeground(ctx));
		// The same entry is changed in place, so isAppOnForeground must read the importance again
		// on each call: visible counts as foreground, cached does not.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		assertFalse(MelrolioUtil.isAppOnForeground(ctx));
	}

	@Test
	public void writablePathsAndZipPath() {
		// The writable path is the internal files directory; the "unused" one is the external
		// files directory.
		assertEquals(ctx.getFilesDir().getAbsolutePath(), MelrolioResourceHelper.getCocos2dxWriteablePath(ctx));
		assertEquals(ctx.getExternalFilesDir(null).getAbsolutePath(), MelrolioResourceHelper.getUnUsedCocos2dxWriteablePath(ctx));
		// With no zip path set, the given default comes back.
		assertEquals("/default.zip", MelrolioResourceHelper.getZipFilePath("/default.zip"));
		MelrolioResourceHelper.setZipFilePath("/data/res.zip");
		assertEquals("/data/res.zip", MelrolioResourceHelper.getZipFilePath("/default.zip"));
		// Cleared so the static path set above does not carry into other tests.
		MelrolioResourceHelper.setZipFilePath(null);
	}
}
