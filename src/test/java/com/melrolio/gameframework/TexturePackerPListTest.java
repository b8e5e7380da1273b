/*
 * Builds a small binary TexturePacker atlas by hand: a 4×2 PNG whose left two columns and right
 * two columns have different colors, and a little-endian header followed by four fixed-size frame
 * records. It loads the atlas through loadBinary. Frames are drawn onto a Canvas that records the
 * bitmap and rectangles it is given, so the source and destination rectangles can be checked. The
 * tests cover plain and trimmed frames, a numbered animation, and the refusal of rotated frames
 * and of a mark written in the other byte order.
 */
package com.melrolio.gameframework;

import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A binary TexturePacker atlas loaded through PList's loader, and the frames drawn from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TexturePackerPListTest {
	/**
	 * A fresh temporary directory per test, holding atlas.png and the atlas.bin written for that
	 * test.
	 */
	private File dir;

	@Before
	public void writeAtlas() throws Exception {
		launch();
		dir = Files.createTempDirectory("atlas").toFile();
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 2; y++) {
				// Columns 0 and 1 get one color and columns 2 and 3 another, so a pixel shows
				// which half a frame read from.
				image.setRGB(x, y, x < 2 ? 0xffff0000 : 0xff0000ff);
			}
		}
		ImageIO.write(image, "png", new File(dir, "atlas.png"));
	}

	/**
	 * Names take a fixed 48-byte field, padded with zeros. name.length() counts characters, so the
	 * copy assumes one byte per character.
	 */
	private static void putName(ByteBuffer bb, String name) {
		byte[] field = new byte[48];
		System.arraycopy(name.getBytes(), 0, field, 0, name.length());
		bb.put(field);
	}

	/** One frame record: rect, offset, then 16 bytes holding the source size and the rotated flag. */
	private static void putFrame(ByteBuffer bb, String name, int x, int y, int w, int h, int offX, int offY,
			int sourceW, int sourceH, boolean rotated) {
		// Six floats (24 bytes) and the 16-byte block make 40, and the name adds 48, so each frame
		// record is 88 bytes.
		bb.putFloat(x).putFloat(y).putFloat(w).putFloat(h).putFloat(offX).putFloat(offY);
		bb.putFloat(sourceW).putFloat(sourceH).put((byte) (rotated ? 1 : 0)).put(new byte[7]);
		putName(bb, name);
	}

	private File atlasFile(int mark) throws Exception {
		// The 68-byte header is 4+4+4+8 bytes plus the 48-byte texture name. Four frame records of
		// 88 bytes follow it.
		ByteBuffer bb = ByteBuffer.allocate(68 + 4 * 88).order(ByteOrder.LITTLE_ENDIAN);
		// The second int is 4, matching the four frames written below. The mark's byte order tells
		// the loader how to read the file.
		bb.putInt(mark).putInt(4).putInt(1).put(new byte[8]);
		putName(bb, "atlas.png");
		putFrame(bb, "f1", 0, 0, 2, 2, 0, 0, 2, 2, false);
		putFrame(bb, "f2", 2, 0, 2, 2, 0, 0, 2, 2, false);
		putFrame(bb, "f3", 1, 0, 2, 2, 1, 1, 4, 4, false);
		putFrame(bb, "turned", 0, 0, 2, 2, 0, 0, 2, 2, true);
		File file = new File(dir, "atlas.bin");
		Files.write(file.toPath(), bb.array());
		return file;
	}

	/**
	 * Holds what one drawBitmap call received, copied so that later reuse by the drawable cannot
	 * change it.
	 */
	private static class Draw {
		Bitmap bitmap;
		Rect src;
		RectF dst;
	}

	/**
	 * Sets the bounds to size×size and draws onto a Canvas that only records the drawBitmap call
	 * and paints nothing.
	 */
	private static Draw draw(Drawable frame, int size) {
		final Draw draw = new Draw();
		frame.setBounds(0, 0, size, size);
		frame.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				draw.bitmap = bitmap;
				draw.src = new Rect(src);
				draw.dst = new RectF(dst);
			}
		});
		return draw;
	}

	@Test
	public void framesDrawTheirPartOfTheAtlas() throws Exception {
		TexturePackerPList atlas = new TexturePackerPList();
		atlas.loadBinary(atlasFile(0x01020304).getPath());

		Draw second = draw(atlas.createFrame("f2"), 20);
		assertEquals(4, second.bitmap.getWidth());
		// The source rect of f2 covers columns 2 and 3, so its corner pixel must have the color
		// written for that half.
		assertEquals(0xff0000ff, second.bitmap.getPixel(second.src.left, second.src.top));
		assertEquals(new Rect(2, 0, 4, 2), second.src);
		assertEquals(new RectF(0, 0, 20, 20), second.dst);

		// a trimmed frame is placed by its offset inside the source size: (4-2)/2+1, (4-2)/2-1
		Draw trimmed = draw(atlas.createFrame("f3"), 40);
		assertEquals(new RectF(20, 0, 40, 20), trimmed.dst);

		// The pattern f%d over 1..3 names f1, f2 and f3, so the animation has three frames.
		assertEquals(3, atlas.createFrameAnimation(100, "f%d", 1, 3).getNumberOfFrames());
	}

	@Test
	public void rotatedFramesAndAnotherByteOrderAreRefused() throws Exception {
		TexturePackerPList atlas = new TexturePackerPList();
		atlas.loadBinary(atlasFile(0x01020304).getPath());
		try {
			// The file loads with the rotated frame in it, but creating that frame throws, and the
			// message text is checked exactly.
			atlas.createFrame("turned");
			throw new AssertionError("a rotated frame was drawn");
		} catch (RuntimeException expected) {
			assertEquals("not implements rotate", expected.getMessage());
		}
		try {
			// The mark's bytes are reversed, so loadBinary rejects the whole file with
			// UnsupportedEncodingException.
			new TexturePackerPList().loadBinary(atlasFile(0x04030201).getPath());
			throw new AssertionError("a big-endian atlas was read");
		} catch (UnsupportedEncodingException expected) {
		}
	}
}
