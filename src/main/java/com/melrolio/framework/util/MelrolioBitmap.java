/*
 * Loads bitmaps through the native library, either from a path inside the resource archive or from
 * raw resource bytes, and caches each successful result in one of two static lists. Each load
 * searches the matching list before decoding, so repeated loads of the same key return the same
 * Bitmap object. SetResourcePath hands the archive location to the native library. The recycle
 * methods only drop cache entries and leave the Bitmap itself untouched.
 */
package com.melrolio.framework.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.ArrayList;

public class MelrolioBitmap {
	private static class BitmapInfoWithResID {
		public int mID = 0;
		public Bitmap mBitmap = null;
	}

	private static class BitmapInfoWithFilePath {
		public String mFilePath = null;
		public Bitmap mBitmap = null;		
	}

	private static ArrayList<BitmapInfoWithResID> mBitmapWithResIDs = new ArrayList<BitmapInfoWithResID>();
	private static ArrayList<BitmapInfoWithFilePath> mBitmapWithFilePaths = new ArrayList<BitmapInfoWithFilePath>();

	public static void SetResourcePath(String resourcePath, int resourceMode) {
		NativeUtil.MelrolioSetResourcePath(resourcePath, resourceMode);
	}
	
	/**
	 * Uses the installed package file's path (sourceDir) as the resource path.
	 */
	public static void SetResourcePath(Application app, int resourceMode) {
		ApplicationInfo appInfo = null;
		PackageManager packMgmr = app.getPackageManager();
		try {
			appInfo = packMgmr.getApplicationInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			MelrolioLog.e(e);
		}
		SetResourcePath(appInfo.sourceDir, resourceMode);
	}

	private static Bitmap getBitmapWithID(int id) {
		Bitmap bitmap = null;
		for (int i = mBitmapWithResIDs.size() - 1; i >= 0; --i) {
			BitmapInfoWithResID bitmapInfo = mBitmapWithResIDs.get(i);
			if (bitmapInfo.mID == id) {
				bitmap = bitmapInfo.mBitmap;
				break;
			}
		}
		return bitmap;
	}

	private static Bitmap getBitmapWithFile(String filePath, int resourceMode) {
		Bitmap bitmap = null;
		// The cache key joins mode and path: mode 0 with "img/a.png" gives "0/img/a.png", so the
		// same path under mode 1 is cached separately.
		String s = resourceMode + "/" + filePath;
		for (int i = mBitmapWithFilePaths.size() - 1; i >= 0; --i) {
			BitmapInfoWithFilePath bitmapInfo = mBitmapWithFilePaths.get(i);
			if (bitmapInfo.mFilePath.equals(s)) {
				bitmap = bitmapInfo.mBitmap;
				break;
			}
		}
		return bitmap;
	}
	
	public static Bitmap LoadBitmapWithFile(String filePath, int resourceMode) {
		Bitmap bitmap = null;
		bitmap = getBitmapWithFile(filePath, resourceMode);
		if (bitmap == null) {
			// A 1x1 placeholder that the native loader fills in; on failure it is discarded,
			// nothing is cached and null is returned.
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			if (NativeUtil.MelrolioLoadBitmapWithFile(filePath, bitmap, resourceMode)) {
				BitmapInfoWithFilePath bitmapInfo = new BitmapInfoWithFilePath();
				bitmapInfo.mFilePath = resourceMode + "/" + filePath;
				bitmapInfo.mBitmap = bitmap;
				mBitmapWithFilePaths.add(bitmapInfo);
			} else {
				bitmap = null;
			}
		}		
		return bitmap;
	}
	
	public static Bitmap LoadBitmapWithFile(Context context, int id, int resourceMode) {
		Bitmap bitmap = null;
		try {
			TypedValue value = new TypedValue();
			// Resolving the resource gives its file path string inside the package, and that path
			// then goes through the path cache; any exception is printed and null is returned.
			context.getResources().getValue(id, value, true);
			bitmap = LoadBitmapWithFile(value.string.toString(), resourceMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private static boolean LoadBitmapWithRawData(Context context, int id, Bitmap bitmap) {
		boolean ret = false;
		try {
			InputStream in = context.getResources().openRawResource(id);
			// Reads the whole stream into one buffer sized by available() and hands the bytes to
			// the native decoder.
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			ret = NativeUtil.MelrolioLoadBitmap(data, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
		
	public static Bitmap LoadBitmapWithRawData(Context context, int id) {
		Bitmap bitmap = null;
		// Cached by resource ID alone, whatever the loading mode.
		bitmap = getBitmapWithID(id);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			if (LoadBitmapWithRawData(context, id, bitmap)) {
				BitmapInfoWithResID bitmapInfo = new BitmapInfoWithResID();
				bitmapInfo.mID = id;
				bitmapInfo.mBitmap = bitmap;
				mBitmapWithResIDs.add(bitmapInfo);		
			} else {
				bitmap = null;
			}
		}		
		return bitmap;
	}
	
	/**
	 * Picks the path cache when withFile is set and the raw-data cache otherwise, so one ID can
	 * end up cached in both.
	 */
	public static Bitmap LoadBitmap(Context context, int id, boolean withFile, int resourceMode)
	{
		return withFile ? LoadBitmapWithFile(context, id, resourceMode) : LoadBitmapWithRawData(context, id);
	}
	
	public static void RecycleBitmapWithID(int id) {
		for (int i = mBitmapWithResIDs.size() - 1; i >= 0; --i) {
			BitmapInfoWithResID bitmapInfo = mBitmapWithResIDs.get(i);
			if (bitmapInfo.mID == id) {
				mBitmapWithResIDs.remove(i);
				break;
			}
		}
	}
	
	public static void RecycleBitmapWithFile(String filePath, int resourceMode) {
		String s = resourceMode + "/" + filePath;
		for (int i = mBitmapWithFilePaths.size() - 1; i >= 0; --i) {
			BitmapInfoWithFilePath bitmapInfo = mBitmapWithFilePaths.get(i);
			if (bitmapInfo.mFilePath.equals(s)) {
				mBitmapWithFilePaths.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Matches by object identity, checking the resource-ID cache before the path cache, and
	 * removes at most one entry.
	 */
	public static void RecycleBitmap(Bitmap bitmap) {
		for (int i = mBitmapWithResIDs.size() - 1; i >= 0; --i) {
			BitmapInfoWithResID bitmapInfo = mBitmapWithResIDs.get(i);
			if (bitmapInfo.mBitmap == bitmap) {
				mBitmapWithResIDs.remove(i);
				return;
			}
		}
		
		for (int i = mBitmapWithFilePaths.size() - 1; i >= 0; --i) {
			BitmapInfoWithFilePath bitmapInfo = mBitmapWithFilePaths.get(i);
			if (bitmapInfo.mBitmap == bitmap) {
				mBitmapWithFilePaths.remove(i);
				return;
			}
		}
	}
}
