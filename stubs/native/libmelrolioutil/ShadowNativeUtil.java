/*
 * Stand-in for libMelrolioUtil, a native library that is not part of this project, as a
 * Robolectric shadow of NativeUtil's native methods. It remembers the resource archive and decodes
 * images with BitmapFactory into the bitmap it is handed.
 */
package libmelrolioutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melrolio.framework.util.NativeUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeUtil.class, isInAndroidSdk = false)
public class ShadowNativeUtil {
	private static String resourcePath;

	@Implementation
	protected static void MelrolioSetResourcePath(String path, int resourceMode) {
		resourcePath = path;
	}

	@Implementation
	protected static boolean MelrolioLoadBitmap(byte[] data, Bitmap bitmap) {
		Bitmap decoded = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (decoded == null) {
			return false;
		}
		int width = decoded.getWidth(), height = decoded.getHeight();
		int[] pixels = new int[width * height];
		decoded.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return true;
	}

	/**
	 * Reads the named file out of the remembered archive (an apk or a zip).
	 */
	@Implementation
	protected static boolean MelrolioLoadBitmapWithFile(String filePath, Bitmap bitmap, int fileMode) {
		try (ZipFile zip = new ZipFile(resourcePath)) {
			ZipEntry entry = zip.getEntry(filePath);
			if (entry == null) {
				return false;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = zip.getInputStream(entry)) {
				in.transferTo(out);
			}
			return MelrolioLoadBitmap(out.toByteArray(), bitmap);
		} catch (Exception e) {
			return false;
		}
	}
}
