/*
 * Supplies storage paths: a static zip-path override with a caller-supplied fallback, and two
 * writeable directories, where the APK's source path picks one and the other method returns the
 * opposite.
 */
package com.melrolio.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class MelrolioResourceHelper {
    
    private static String zipFilePath;
    
    
    /**
     * 设置新的zip路径
     */
    public static void setZipFilePath(String path) {
        zipFilePath = path;
    }
    
    /**
     * 获取zip路径，未设置时返回默认路径
     */
    public static String getZipFilePath(String defaultPath) {
        // An empty string passed to setZipFilePath counts as unset, so the default is returned.
        if(!TextUtils.isEmpty(zipFilePath)) {
            return zipFilePath;
        }
        return defaultPath;
    }
    
    /**
     * 获取cocos2dx写文件路径
     */
    public static String getCocos2dxWriteablePath(Context context) {
        String writeablePath;
        String apk = context.getApplicationInfo().sourceDir;
        if (MelrolioCocos2dxConfig.DEBUG) { Log.d("cocos2dx", "apk: " + apk); }

        // A source path under /mnt/asec/ selects external files storage; any other path selects
        // internal files storage.
        boolean appOnSDCard = apk.startsWith("/mnt/asec/");
        if (!appOnSDCard) {
            writeablePath = getInternalWriteablePath(context);
        } else {
            writeablePath = getExternalWriteablePath(context);
        }
        if (MelrolioCocos2dxConfig.DEBUG) { Log.d("cocos2dx", "writeablePath: " + writeablePath); }
        return writeablePath;
    }
    
    /**
     * 获取cocos2dx未使用的另一个写文件路径
     */
    public static String getUnUsedCocos2dxWriteablePath(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        boolean appOnSDCard = apk.startsWith("/mnt/asec/");
        if (!appOnSDCard) {
            // Mirrors getCocos2dxWriteablePath and returns whichever of the two directories that
            // method did not choose.
            return getExternalWriteablePath(context);
        } else {
            return getInternalWriteablePath(context);
        }
    }
    
    private static String getInternalWriteablePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
    
    /** 获取外部存储路径 */
    private static String getExternalWriteablePath(Context ctx) {
        // getExternalFilesDir can return null when shared storage is unavailable, so either
        // writeable-path method may return null.
        File file = ctx.getExternalFilesDir(null);
        if(file != null) {
            return file.getAbsolutePath();
        }
        
        return null;
    }
}
