/*
 * Checks MelrolioFont's cache: a font looked up by short name or by asset path comes back as one
 * instance, and each style gets its own cached face. It also checks the system-font names, a
 * missing file, fonts loaded from raw bytes, and swapping a loaded name for the system bold face.
 */
package com.melrolio.util;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fonts registered by BattleShip and the other loaders, looked up with styles.
 */
@RunWith(RobolectricTestRunner.class)
public class MelrolioFontTest {
	@Test
	public void fontsAreRegisteredAndStyledFacesCachedUnderTheirOwnKey() throws Exception {
		launch();
		Context ctx = RuntimeEnvironment.getApplication();
		Typeface face = MelrolioFont.get(ctx, "OptimusPrinceps");
		assertNotNull(face);
		// The short name and the full asset path must resolve to the same cached Typeface.
		assertSame(face, MelrolioFont.get(ctx, "fonts/OptimusPrinceps.ttf"));
		Typeface bold = MelrolioFont.get(ctx, "OptimusPrinceps", Typeface.BOLD);
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertNotSame(face, bold);
		assertSame(bold, MelrolioFont.get(ctx, "OptimusPrinceps", Typeface.BOLD));

		assertEquals(Typeface.NORMAL, MelrolioFont.get(ctx, "SystemFont").getStyle());
		// The bold system name stays bold even when italic is asked for.
		assertEquals(Typeface.BOLD, MelrolioFont.get(ctx, "systemboldfont", Typeface.ITALIC).getStyle());

		// A path with no file behind it still yields a non-null face, and that face is cached like
		// any other.
		Typeface missing = MelrolioFont.get(ctx, "fonts/missing.ttf");
		assertNotNull(missing);
		assertSame(missing, MelrolioFont.get(ctx, "fonts/missing.ttf"));

		MelrolioFont.load(ctx, Files.readAllBytes(Paths.get("src/main/assets/fonts/OptimusPrinceps.ttf")), "Hull");
		Typeface hull = MelrolioFont.get(ctx, "Hull");
		assertNotNull(hull);
		assertSame(hull, MelrolioFont.get(ctx, "Hull"));
		// The swap must win even though "Hull" was already cached by the lookups above.
		MelrolioFont.replaceWithSystemFont(true, "Hull");
		assertSame(Typeface.DEFAULT_BOLD, MelrolioFont.get(ctx, "Hull"));
	}
}
