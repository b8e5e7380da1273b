/*
 * Covers the bitmap cache that serves native's image requests. Resource bitmaps are keyed by ID,
 * and archive bitmaps by resource mode plus path. A repeated load returns the cached object until
 * it is recycled, and a load after recycling decodes a new bitmap. The app is launched before each
 * test so the framework state it needs is set up.
 */
package com.melrolio.framework.util;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.melrolio.BattleShip.downjoy.R;
import com.melrolio.gameframework.GameFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Bitmaps that native asks for, decoded through NativeUtil and cached.
 */
@RunWith(RobolectricTestRunner.class)
public class MelrolioBitmapTest {
	/**
	 * The two resource modes. The same path loaded under each mode must give separate cache
	 * entries.
	 */
	private static final int ZIP = NativeUtil.MELROLIO_RESOURCE_MODE_ZIP;
	private static final int APK = NativeUtil.MELROLIO_RESOURCE_MODE_APK;

	@Before
	public void start() {
		launch();
	}

	@Test
	public void resourceBitmapIsDecodedOnceUntilRecycled() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Recycling first drops any icon cached by an earlier test in the same process, so the
		// first load below really decodes.
		MelrolioBitmap.RecycleBitmapWithID(R.drawable.app_icon);
		Bitmap icon = MelrolioBitmap.LoadBitmapWithRawData(ctx, R.drawable.app_icon);
		assertEquals(48, icon.getWidth());
		// Checks a pixel at the centre of the 48-pixel icon, so a wrong or blank decode fails even
		// when the size matches.
		assertEquals(0xff009688, icon.getPixel(24, 24));
		// A second load with the same ID must return the cached object, not a new decode.
		assertSame(icon, MelrolioBitmap.LoadBitmapWithRawData(ctx, R.drawable.app_icon));
		MelrolioBitmap.RecycleBitmapWithID(R.drawable.app_icon);
		// After recycling, the same ID must decode again and give a different object.
		assertNotSame(icon, MelrolioBitmap.LoadBitmapWithRawData(ctx, R.drawable.app_icon));
	}

	@Test
	public void archiveBitmapsAreCachedByModeAndPath() throws Exception {
		// The archive holds one valid image and one three-byte entry that cannot decode. A third,
		// missing entry is asked for later.
		File archive = File.createTempFile("res", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("img/icon.png"));
			zip.write(GameFramework.loadImageData("app_icon"));
			zip.putNextEntry(new ZipEntry("img/broken.png"));
			zip.write(new byte[] { 1, 2, 3 });
		}
		// Registers the archive as the source for ZIP-mode loads. Every ZIP-mode load below reads
		// from it.
		MelrolioBitmap.SetResourcePath(archive.getPath(), ZIP);

		Bitmap icon = MelrolioBitmap.LoadBitmapWithFile("img/icon.png", ZIP);
		assertEquals(48, icon.getHeight());
		assertSame(icon, MelrolioBitmap.LoadBitmapWithFile("img/icon.png", ZIP));
		// The path is the same but the mode differs, so it must not hit the ZIP-mode cache entry.
		Bitmap otherMode = MelrolioBitmap.LoadBitmapWithFile("img/icon.png", APK);
		assertNotSame(icon, otherMode);

		// Recycling by path and mode clears only the ZIP entry. The next ZIP load must produce a
		// new object.
		MelrolioBitmap.RecycleBitmapWithFile("img/icon.png", ZIP);
		assertNotSame(icon, MelrolioBitmap.LoadBitmapWithFile("img/icon.png", ZIP));
		// Recycling by the bitmap object itself must also clear its cache entry, here the APK one.
		MelrolioBitmap.RecycleBitmap(otherMode);
		assertNotSame(otherMode, MelrolioBitmap.LoadBitmapWithFile("img/icon.png", APK));

		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bad data
		// Both a corrupt entry and an absent entry give null, not an exception.
		assertNull(MelrolioBitmap.LoadBitmapWithFile("img/broken.png", ZIP));
		assertNull(MelrolioBitmap.LoadBitmapWithFile("img/missing.png", ZIP));
		archive.delete();
	}
}
