package com.melrolio.framework.util;

import android.graphics.Bitmap;

/**
 * JNI bridge to the MelrolioUtil library. If loading fails the error is only printed, and the first
 * native call will then throw UnsatisfiedLinkError.
 */
public class NativeUtil {

    public final static int MELROLIO_RESOURCE_MODE_APK = 0;
    public final static int MELROLIO_RESOURCE_MODE_ZIP = 1;
    
    static {
    	try {
    		System.loadLibrary("MelrolioUtil");
    	} catch (UnsatisfiedLinkError e) {
    		e.printStackTrace();
    	}
    }

    public static native void MelrolioSetResourcePath(String resourcePath, int resourceMode);
    
    public static native boolean MelrolioLoadBitmap(byte[] data, Bitmap bitmap);

    public static native boolean MelrolioLoadBitmapWithFile(String filePath, Bitmap bitmap, int fileMode);
    
    public static Bitmap MelrolioLoadBitmap(byte[] data) {
        // The native side is given this 1x1 bitmap to write into; null is returned when decoding
        // fails.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (!MelrolioLoadBitmap(data, bitmap))
            bitmap = null;
        return bitmap;
    }
}
