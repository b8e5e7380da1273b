/*
 * Reads a binary sprite-sheet description into the dictionary as "metadata" and as a "frames" map
 * of text-encoded rects, sizes and offsets. It then turns named frames into Drawables and frame
 * animations. Bitmaps load lazily through GameFramework.loadResource and are held only weakly:
 * either one whole texture shared by all frames, or one file per frame when the texture file
 * cannot be loaded.
 */
package com.melrolio.gameframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.melrolio.framework.util.MelrolioLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TexturePackerPList extends PList {
	private static final String tag = "TexturePackerPList";
	private static final int MODE_UNKNOW = 0;
	private static final int MODE_WHOLE_BITMAP = 1;
	private static final int MODE_ORIGINAL_BITMAP = 2;
	private static final int MODE_OPTIMIZE_BITMAP = 3;

	/**
	 * The whole-texture bitmap; it is set only once the texture file itself has loaded, and frames
	 * then draw from it using their atlas rects.
	 */
	private WeakReference<Bitmap> bitmap;
	/**
	 * Per-frame bitmaps, created only after the whole texture failed to load; once this map
	 * exists, the whole texture is not tried again until reset.
	 */
	private HashMap<String, WeakReference<Bitmap>> splitBitmaps;
	private static final int CPP_STRING_LENGTH = 48;
	/**
	 * Static, so it applies to every instance; set it before loading, since each fixed-width name
	 * field is read with this length.
	 */
	private static int cpp_string_length = CPP_STRING_LENGTH;

	public static void setCppStringLength(int len) {
		cpp_string_length = len;
	}

	@Override
	void loadBinaryImpl(byte[] data) throws Exception {
		root.add(new HashMap<String, Object>());
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// The first int, read little-endian, must equal this marker; any other value rejects the
		// data as unsupported.
		int bigEndianMark = bb.getInt();
		if (bigEndianMark != 0x01020304) {
			throw new UnsupportedEncodingException();
		}
		int count = bb.getInt();
		int format = bb.getInt();
		if (format != 1 && format != 2) {
			MelrolioLog.w(tag, "format=" + format);
		}
		((Buffer) bb).position(bb.position() + 8);
		HashMap<String, Object> metadata = new HashMap<String, Object>();
		getDict().put("metadata", metadata);
		String textureFileName = readString(bb, cpp_string_length);
		metadata.put("realTextureFileName", textureFileName);
		metadata.put("textureFileName", textureFileName);
		metadata.put("format", format);

		HashMap<String, Object> frames = new HashMap<String, Object>();
		getDict().put("frames", frames);
		for (int i = 0; i < count; ++i) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			int textureRect_x, textureRect_y, textureRect_w, textureRect_h, spriteOffset_x, spriteOffset_y;
			boolean textureRotated;
			// Coordinates are stored as floats and truncated toward zero, so 12.7 becomes 12.
			textureRect_x = (int) bb.getFloat();
			textureRect_y = (int) bb.getFloat();
			textureRect_w = (int) bb.getFloat();
			textureRect_h = (int) bb.getFloat();
			// Stored as text in the form Parser.rect reads back, for example "{{10,20},{30,40}}";
			// the English locale keeps the digits ASCII for its \d patterns.
			dict.put("frame", format("{{%1$d,%2$d},{%3$d,%4$d}}", textureRect_x, textureRect_y, textureRect_w, textureRect_h));
			spriteOffset_x = (int) bb.getFloat();
			spriteOffset_y = (int) bb.getFloat();
			dict.put("offset", format("{%1$d,%2$d}", spriteOffset_x, spriteOffset_y));
			// the optional fields are read in place; the name always follows 16 bytes later
			((Buffer) bb).mark();
			// Formats 1 and 2 add a source size and a rotation byte (9 bytes); other formats leave
			// sourceSize and rotated out of the frame's entry.
			switch (format) {
			case 2:
            case 1: {
                int originalWidth, originalHeight;
                originalWidth = (int) bb.getFloat();
                originalHeight = (int) bb.getFloat();
                textureRotated = (bb.get() != 0);
                dict.put("sourceSize", format("{%1$d,%2$d}", originalWidth, originalHeight));
                dict.put("rotated", textureRotated);
                break;
            }
            default:
                break;
			}
			((Buffer) bb).reset();
			((Buffer) bb).position(bb.position() + 16);
			String frameName = readString(bb, cpp_string_length);
			frames.put(frameName, dict);
		}
	}

	private String readString(ByteBuffer bb, int len) {
		byte[] bytes = new byte[len];
		bb.get(bytes);
		for (int i = 0; i < len; ++i) {
			// Cuts the string at the first NUL, but the buffer still advances the full len, so
			// "a.png" plus padding consumes all 48 bytes.
			if (bytes[i] == 0) {
				len = i;
				break;
			}
		}
		return new String(bytes, 0, len);
	}

	private String format(String format, Object... args) {
		return String.format(Locale.ENGLISH, format, args);
	}

	@Override
	void reset() {
		super.reset();
		bitmap = null;
		if (splitBitmaps != null) {
			splitBitmaps.clear();
		}
		splitBitmaps = null;
	}

	private Bitmap getBitmap(String frame) {
		WeakReference<Bitmap> ref = bitmap;
		// The whole texture takes priority, and the per-frame map is checked only when no whole
		// texture was loaded; a reference already cleared by the GC falls through to reloading.
		if (ref == null && splitBitmaps != null) {
			ref = splitBitmaps.get(frame);
		}
		Bitmap bitmap = null;
		if (ref != null) {
			bitmap = ref.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		return loadBitmap(frame);
	}

	private Bitmap loadBitmap(String frame) {
		switch (getSourceType()) {
		case NATIVE: {
			Bitmap bitmap = null;
			// Until a per-frame load has happened, the whole texture named in the metadata is
			// tried first.
			if (splitBitmaps == null) {
				HashMap<String, Object> metadata = (HashMap<String, Object>) getDict().get(
						"metadata");
				String textureFileName = (String) metadata.get("realTextureFileName");
				bitmap = loadBitmapFromNative(textureFileName);
				if (bitmap != null) {
					this.bitmap = new WeakReference<Bitmap>(bitmap);
					return bitmap;
				}
			}
			bitmap = loadBitmapFromNative(frame);
			if (bitmap == null) {
				throw new RuntimeException("load failed: " + frame);
			}
			if (splitBitmaps == null) {
				splitBitmaps = new HashMap<String, WeakReference<Bitmap>>();
			}
			splitBitmaps.put(frame, new WeakReference<Bitmap>(bitmap));
			return bitmap;
		}
		default:
			throw new IllegalArgumentException("unsupport yet~");
		}
	}

	private Bitmap loadBitmapFromNative(String frame) {
		byte[] data = GameFramework.loadResource(getSourceDir() + "/" + frame);
		return (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	private static class Parser {
		private static final String signedIntRegex = "(-?\\d+)";
		static final Pattern sizePattern = Pattern.compile("\\{" + signedIntRegex + "," + signedIntRegex + "\\}");
		/**
		 * Built from sizePattern's text, so groups 1 to 4 are x, y, w and h.
		 */
		static final Pattern rectPattern = Pattern.compile("\\{" + sizePattern + "," + sizePattern + "\\}");
		static final int X=0, Y=1, W=2, H=3;
		static int[] size(String str, int[] size) {
			Matcher m = sizePattern.matcher(str);
			// The result of find is not checked; on text with no match, group throws
			// IllegalStateException.
			m.find();
			size[0] = Integer.parseInt(m.group(1));
			size[1] = Integer.parseInt(m.group(2));
			return size;
		}
		static int[] rect(String str, int[] rect) {
			Matcher m = rectPattern.matcher(str);
			m.find();
			rect[0] = Integer.parseInt(m.group(1));
			rect[1] = Integer.parseInt(m.group(2));
			rect[2] = Integer.parseInt(m.group(3));
			rect[3] = Integer.parseInt(m.group(4));
			return rect;
		}
	}

	public Drawable createFrame(final String frame) {

		int format = (Integer) ((HashMap<String, Object>) getDict().get("metadata")).get("format");
		if (format != 1 && format != 2) {
			MelrolioLog.w(tag, "format=" + format);
		}

		HashMap<String, Object> frames = (HashMap<String, Object>) getDict().get(
				"frames");
		final HashMap<String, Object> frameData = (HashMap<String, Object>) frames.get(frame);
		// Rotated frames are rejected, so every atlas rect is drawn unrotated.
		boolean rotated = (Boolean) frameData.get("rotated");
		if (rotated) {
			throw new RuntimeException("not implements rotate");
		}
		return new Drawable() {

			private final Bitmap bitmap;
			private int mode;
			private Paint paint;
			private Rect src;
			private PointF dstOffset;
			private int imgWidth, imgHeight;

			{
				bitmap = TexturePackerPList.this.getBitmap(frame);
				// Tests the outer field holding the whole-texture reference, not this bitmap: a
				// set field means atlas mode, otherwise it is a per-frame file whose mode is
				// decided below.
				mode = (TexturePackerPList.this.bitmap != null) ? MODE_WHOLE_BITMAP : MODE_UNKNOW;
				paint = new Paint();
				src = new Rect();
				dstOffset = new PointF();

				int[] frameRect = Parser.rect((String) frameData.get("frame"), new int[4]);
				// Converts the atlas rect to left, top, right and bottom; for example,
				// {{10,20},{30,40}} gives (10,20,40,60).
				src.set(frameRect[Parser.X], frameRect[Parser.Y], frameRect[Parser.X] + frameRect[Parser.W],
						frameRect[Parser.Y] + frameRect[Parser.H]);

				int[] sourceSize = Parser.size((String) frameData.get("sourceSize"), new int[2]);
				imgWidth = sourceSize[0];
				imgHeight = sourceSize[1];

				if (frameData.containsKey("sourceColorRect")) {
					int[] sourceColorRect = Parser.rect((String) frameData.get("sourceColorRect"),
							new int[4]);
					dstOffset.set(sourceColorRect[Parser.X], sourceColorRect[Parser.Y]);
				} else if (frameData.containsKey("offset")) {
					int[] offset = Parser.size((String) frameData.get("offset"), new int[2]);
					// Centres the trimmed frame within the source size, shifted by the offset with
					// y flipped. For example, source 100x80, frame 30x40 and offset {5,-4} give
					// (35+5, 20+4) = (40, 24).
					dstOffset.set((imgWidth - frameRect[Parser.W]) / 2.f + offset[0],
							(imgHeight - frameRect[Parser.H]) / 2.f - offset[1]);
				} else {
					throw new RuntimeException("error");
				}

				// A per-frame file the size of the source is an untrimmed image, stretched over
				// the bounds; any other size is trimmed art, placed like an atlas frame. In both
				// cases src becomes the whole file.
				if (mode == MODE_UNKNOW) {
					int width = bitmap.getWidth(), height = bitmap.getHeight();
					if (imgWidth == width && imgHeight == height) {
						mode = MODE_ORIGINAL_BITMAP;
					} else {
						mode = MODE_OPTIMIZE_BITMAP;
					}
					src.set(0, 0, width, height);
				}
			}

			// Colour filter and alpha are ignored; drawing always uses the same plain Paint.
			@Override
			public void setColorFilter(ColorFilter cf) {
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public int getOpacity() {
				return PixelFormat.UNKNOWN;
			}

			@Override
			public void draw(Canvas canvas) {
				RectF dst = new RectF(getBounds());
				// MODE_ORIGINAL_BITMAP skips this step, so dst stays equal to the bounds.
				switch (mode) {
				case MODE_WHOLE_BITMAP:
				case MODE_OPTIMIZE_BITMAP: {
					// Converts source-size units to bounds. For example, bounds 200x160 over
					// source 100x80 give a scale of 2, so an offset of (40,24) and a 30x40 frame
					// span left+80 to left+140 and top+48 to top+128.
					double xScale = dst.width() / imgWidth;
					dst.left += dstOffset.x * xScale;
					dst.right = (float) (dst.left + src.width() * xScale);
					double yScale = dst.height() / imgHeight;
					dst.top += dstOffset.y * yScale;
					dst.bottom = (float) (dst.top + src.height() * yScale);
					break;
				}
				}
				canvas.drawBitmap(bitmap, src, dst, paint);
			}
		};
	}

	/**
	 * Every frame gets the same duration in milliseconds; empty input gives an empty animation.
	 */
	public AnimationDrawable createFrameAnimation(int duration, Iterable<String> frames) {
		AnimationDrawable animation = new AnimationDrawable();
		for (String frame : frames) {
			animation.addFrame(createFrame(frame), duration);
		}
		return animation;
	}

	public AnimationDrawable createFrameAnimation(int duration, String... frames) {
		AnimationDrawable animation = new AnimationDrawable();
		for (String frame : frames) {
			animation.addFrame(createFrame(frame), duration);
		}
		return animation;
	}

	/**
	 * Frame names come from formatting each number from start to end inclusive; for example,
	 * "run%02d.png", 1, 3 gives run01.png to run03.png, and a start above end adds no frames.
	 */
	public AnimationDrawable createFrameAnimation(int duration, String formatter, int start, int end) {
		AnimationDrawable animation = new AnimationDrawable();
		for (int i = start; i <= end; ++i) {
			animation.addFrame(createFrame(String.format(Locale.ENGLISH, formatter, i)), duration);
		}
		return animation;
	}
}
