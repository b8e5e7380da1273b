/*
 * Static helpers for an Android game shell: caching screen and version data, string and time
 * formatting, JSON and SparseArray copying, stream handling, bitmap scaling and cropping, locale
 * and keyboard control, package and signature queries, and launcher shortcut creation. Most
 * methods are independent and stateless. The shared state is the cached screen size and the cached
 * version code and name. The shortcut path keeps a flag in the activity's private preferences.
 * Keyboard hiding also hands focus back to the static Cocos2dxGLSurfaceView instance.
 */
package com.melrolio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.melrolio.framework.util.MelrolioLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MelrolioUtil {

    /**
     * Both stay 0 until setScreenSize runs after the decor view has been laid out, so the getters
     * return 0 before then.
     */
    static private int screenWidth = 0, screenHeight = 0;

    public static void setScreenSize(Activity activity) {
        // Re-measures only while either cached dimension is still non-positive. A call made before
        // layout stores zeros and leaves later calls free to retry; once both are positive the
        // values are frozen.
        if (screenWidth <= 0 || screenHeight <= 0) {
            View v = activity.getWindow().getDecorView();
            screenWidth = v.getWidth();
            screenHeight = v.getHeight();
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 将src按照str分开并返回
     */
    static public String[] split(String src, String str) {
        // Each match is cut off the front of src, and whatever follows the last match is always
        // appended. For example, "a,,b" split on "," gives "a", "", "b", and "a," gives "a", "".
        final int len = str.length();
        ArrayList<String> array = new ArrayList<String>();
        while (src.length() > 0) {
            int index = src.indexOf(str);
            if (index < 0) {
                break;
            } else {
                array.add(src.substring(0, index));
                src = src.substring(index + len);
            }
        }
        array.add(src);
        return array.toArray(new String[array.size()]);
    }

    /**
     * Any exception from close() is swallowed, including the NullPointerException raised when obj
     * is null.
     */
    static public void close(Closeable obj) {
        try {
            obj.close();
        } catch (Exception e) {
        }
    }

    /**
     * Throws IllegalThreadStateException when called off the main looper's thread. Use
     * isInUIThread for a non-throwing check.
     */
    public static void checkUIThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException();
        }
    }

    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Digits are appended least significant first and the builder is reversed at the end. Negative
     * input becomes 0, giving "00:00:00".
     */
    public static String formatTime2HHMMSS(long second) {
        if (second < 0) {
            second = 0;
        }
        StringBuilder S = new StringBuilder(10);
        // For 3725: the seconds units digit 5 is appended and the value becomes 372, then the tens
        // digit 372 % 6 = 0 is appended and 62 minutes remain. Minutes give 2 and 0 with 1 hour
        // left, hours give 1 and 0, and reversing yields "01:02:05".
        S.append(second % 10);
        second /= 10;
        S.append(second % 6);
        second /= 6;

        S.append(':');
        S.append(second % 10);
        second /= 10;
        S.append(second % 6);
        second /= 6;

        S.append(':');
        S.append(second % 10);
        second /= 10;
        S.append(second % 10);
        second /= 10;

        // Hours beyond two digits are appended here, so 360000 seconds reverses to "100:00:00"
        // rather than wrapping.
        for (; second > 0; second /= 10) {
            S.append(second % 10);
        }
        S.reverse();
        return S.toString();
    }

    /**
     * Fire-and-forget request on a new thread. The response body is never read, and every failure,
     * including a malformed URL, is silently dropped.
     */
    public static void asynConnect(final String url) {
        new Thread() {
            public void run() {
                try {
                    final URL url_obj = new URL(url);
                    url_obj.openStream().close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Clamps v into the range and accepts the bounds in either order, so mid(15, 10, 0) swaps them
     * to 0..10 and returns 10.
     */
    public static int mid(int v, int min, int max) {
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.max(min, Math.min(v, max));
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public static boolean isCN() {
        // Matches only the exact zh_CN locale, so zh_TW or plain zh return false.
        return Locale.CHINA.equals(Locale.getDefault());
    }

    /**
     * addOneFrameOnPreDrawListener(this, new OnPreDrawListener() {
     *
     * @Override public boolean onPreDraw() { ...; return true; } });
     */
    public static void addOneFrameOnPreDrawListener(final View v,
                                                    final ViewTreeObserver.OnPreDrawListener listener) {
        v.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself before delegating makes the wrapped listener run for
                        // exactly one pre-draw pass. Its return value still decides whether that
                        // frame is drawn.
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        return listener.onPreDraw();
                    }
                });
    }

    public static Bitmap decodeScaleBitmap(int boundW, int boundH, byte[] data) {
        final int len = data.length;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the dimensions into outWidth and outHeight without
        // allocating pixels. The second decode uses the derived sample size.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, len, opts);
        opts.inJustDecodeBounds = false;
        // boundW and boundH must be non-zero. A 4000x3000 image with 1000x1000 bounds gives ratios
        // 4 and 3, so inSampleSize is 3 and the result covers the bounds instead of fitting inside
        // them.
        final int wRatio = opts.outWidth / boundW;
        final int hRatio = opts.outHeight / boundH;
        opts.inSampleSize = Math.min(wRatio, hRatio);
        return BitmapFactory.decodeByteArray(data, 0, len, opts);
    }

    public static Map<String, Object> toMap(JSONObject jo) {
        // HashMap does not keep the JSON key order. Null-valued entries hold JSONObject.NULL as
        // returned by opt.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = jo.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object v = jo.opt(key);
            map.put(key, v);
        }
        return map;
    }

    public static Map<Integer, Object> toMap(JSONArray ja) {
        // LinkedHashMap keyed by position keeps array order. The entrySet and values overloads
        // below all work on such fresh copies, so edits to them never reach the source.
        Map<Integer, Object> map = new LinkedHashMap<Integer, Object>();
        int len = ja.length();
        for (int i = 0; i < len; ++i) {
            Object v = ja.opt(i);
            map.put(i, v);
        }
        return map;
    }

    public static <T> Map<Integer, T> toMap(SparseArray<T> sa) {
        Map<Integer, T> map = new LinkedHashMap<Integer, T>();
        int len = sa.size();
        for (int i = 0; i < len; ++i) {
            // keyAt walks the SparseArray in ascending key order, and the LinkedHashMap preserves
            // that order.
            int key = sa.keyAt(i);
            T v = sa.valueAt(i);
            map.put(key, v);
        }
        return map;
    }

    public static Set<Map.Entry<String, Object>> entrySet(JSONObject jo) {
        return toMap(jo).entrySet();
    }

    public static Set<Map.Entry<Integer, Object>> entrySet(JSONArray ja) {
        return toMap(ja).entrySet();
    }

    public static <T> Set<Map.Entry<Integer, T>> entrySet(SparseArray<T> sa) {
        return toMap(sa).entrySet();
    }

    public static Collection<Object> values(JSONObject jo) {
        return toMap(jo).values();
    }

    public static Collection<Object> values(JSONArray ja) {
        return toMap(ja).values();
    }

    public static <T> Collection<T> values(SparseArray<T> sa) {
        return toMap(sa).values();
    }

    public static boolean equals(final Object o1, final Object o2) {
        // Null-safe equality. Two nulls are equal, and a null o1 never calls equals.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Returns the first index whose element equals data under the null-safe rule above, or -1 when
     * none does. A null data therefore finds the first null element.
     */
    public static int indexOf(final Object data, final Object[] array) {
        final int length = array.length;
        int ret = -1;
        for (int i = 0; i < length; ++i) {
            if (equals(data, array[i])) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public static DataInputStream getMarkDataInputStream(InputStream in) {
        if (in == null) {
            return null;
        }
        // Streams without mark/reset support get a BufferedInputStream, so the returned stream can
        // always be marked. A DataInputStream that already supports marking is returned unchanged
        // rather than wrapped again.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        } else {
            if (in instanceof DataInputStream) {
                return (DataInputStream) in;
            }
        }

        return new DataInputStream(in);
    }

    /**
     * Reads in 4 KB chunks until read returns -1, then closes the given stream and returns every
     * byte read.
     */
    public static byte[] readFully(final InputStream is) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
        byte[] bytes = new byte[4096];
        for (int len; (len = is.read(bytes)) > -1; ) {
            bao.write(bytes, 0, len);
        }
        is.close();
        return bao.toByteArray();
    }

    public static void setLocale(Context ctx, String single_locale) {
        if (!TextUtils.isEmpty(single_locale)) {
            // Accepts Android resource-qualifier style such as "zh-rCN", which splits into
            // language "zh" and region "CN". Any other shape uses only the first part as the
            // language.
            final String[] ss = single_locale.split("-r");
            final Locale locale;
            if (ss.length == 2) {
                locale = new Locale(ss[0], ss[1]);
            } else {
                locale = new Locale(ss[0]);
            }
            // Updates both the JVM default locale and the app's resource configuration, so
            // Locale-based formatting and resource lookups switch together.
            Locale.setDefault(locale);

            final Resources res = ctx.getResources();
            Configuration config = res.getConfiguration();
            config.locale = locale;
            res.updateConfiguration(config, null);
        }
    }

    public static void hideSoftInput(final View view) {
        if (view != null) {
            final InputMethodManager im = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard tied to the view's window. Focus is then moved to the shared
            // Cocos2dx GL view, which must already exist.
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.requestFocus();
        }
    }

    /**
     * The Window, Activity and Dialog overloads all funnel into the View version through the
     * window's decor view. A null window is ignored.
     */
    public static void hideSoftInput(final Window window) {
        if (window != null) {
            hideSoftInput(window.getDecorView());
        }
    }

    public static void hideSoftInput(final Activity activity) {
        hideSoftInput(activity.getWindow());
    }

    public static void hideSoftInput(final Dialog dialog) {
        hideSoftInput(dialog.getWindow());
    }

    /**
     * Each of red, green and blue becomes 0.299R + 0.587G + 0.114B, the standard luminance
     * weights. Alpha passes through unchanged, so images turn grey while keeping their
     * transparency.
     */
    public final static ColorMatrixColorFilter greyColorFilter = new ColorMatrixColorFilter(new float[]{
            0.299F, 0.587F, 0.114F, 0.0F, 0.0F, // 1
            0.299F, 0.587F, 0.114F, 0.0F, 0.0F, // 2
            0.299F, 0.587F, 0.114F, 0.0F, 0.0F, // 3
            0.0F, 0.0F, 0.0F, 1.0F, 0.0F // 4
    });

    /**
     * Zeroes all colour channels but keeps alpha, drawing any image as a solid black silhouette of
     * its shape.
     */
    public final static ColorMatrixColorFilter blackColorFilter = new ColorMatrixColorFilter(new float[]{
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, // 1
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, // 2
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, // 3
            0.0F, 0.0F, 0.0F, 1.0F, 0.0F // 4
    });

    /**
     * Lookup table indexed by a nibble value 0 to 15.
     */
    private final static char[] lowerChars = "0123456789abcdef".toCharArray();

    /**
     * 转换为小写的十六进制字符串。
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i : b) {
            // Masking undoes sign extension from the byte-to-int widening. Byte -1 becomes 255 and
            // prints "ff", and byte 10 prints "0a".
            i &= 0xFF;
            int h = i >> 4;
            int l = i & 0xF;
            sb.append(lowerChars[h]);
            sb.append(lowerChars[l]);
        }
        return sb.toString();
    }

    public static byte[] getApkSignature(Context ctx) {
        final byte[] bs;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used. The method returns null when the package
            // cannot be found.
            Signature sig = pi.signatures[0];
            bs = sig.toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            MelrolioLog.e(e);
            return null;
        }

        return bs;
    }

    public static String getApkSignatureWithMD5(Context ctx) {
        String ret = null;
        byte[] bs = getApkSignature(ctx);
        if (bs != null) {
            try {
                // Produces 32 lowercase hex characters. It returns null if the signature is
                // unavailable or MD5 is not supported.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(bs);
                ret = toHex(digest);
            } catch (NoSuchAlgorithmException e) {
                MelrolioLog.e(e);
            }
        }
        return ret;
    }

    public static boolean isAppOnForeground(Context ctx) {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = ctx.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return ret;
        }
        // Checks the process whose name equals the package name. A FOREGROUND importance falls
        // through to the VISIBLE case, so both count as on foreground. A missing list, no matching
        // process, or any other importance returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)) {
                switch (appProcess.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        // Constant for #importance: This process is running the
                        // foreground UI.
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                        // Constant for #importance: This process is running
                        // something that is
                        // actively visible to the user, though not in the
                        // immediate foreground. This may be running a foreground
                        // service or it is performing UI.
                        return true;

                }
            }
        }
        return ret;
    }

    /**
     * Cached after the first successful load. A value of 0 or below triggers another package
     * lookup on the next call.
     */
    private static int versionCode = 0;

    public static int getVersionCode(Context ctx) {
        if (versionCode <= 0) {
            _loadVersion(ctx);
        }
        return versionCode;
    }

    private static String versionName = null;

    public static String getVersionName(Context ctx) {
        // A null or empty cached name triggers a reload. _loadVersion refreshes both cached fields
        // together.
        if (TextUtils.isEmpty(versionName))
            _loadVersion(ctx);
        return versionName;
    }

    /**
     * On failure both cache fields keep their previous values and the error is only logged.
     */
    private static void _loadVersion(Context ctx) {
        PackageInfo pi = null;
        try {
            pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception e) {
            MelrolioLog.e(e);
        }
    }

    private static final String kShortcutInstalled = "ShortcutInstalled";

    public static void createShortCut(Activity activity) {
        final String packageName = activity.getPackageName();
        final Resources res = activity.getResources();
        // getIdentifier returns 0 when a resource is not found, so no shortcut is attempted unless
        // both "app_name" and "app_icon" exist.
        final int app_name = res.getIdentifier("app_name", "string", packageName);
        final int app_icon = res.getIdentifier("app_icon", "drawable", packageName);
        if (app_name != 0 && app_icon != 0) {
            createShortCut(activity, app_name, app_icon);
        }
    }

    public static void createShortCut(final Activity activity, final int app_name,
                                      final int app_icon) {
        createShortCut0(activity, app_name, app_icon);
    }

    private static void createShortCut0(final Activity activity,
                                        final int app_name, final int app_icon) {
        // Runs only once per activity's preferences. getPreferences is scoped to the activity
        // class, so the flag is tracked per calling activity.
        if (!hasInstallShortcut(activity, app_name, app_icon)) {
            Intent shortcutintent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            // 不允许重复创建
            shortcutintent.putExtra("duplicate", false);
            // get name from strings.xml
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    activity.getString(app_name));
            Parcelable icon = Intent.ShortcutIconResource
                    .fromContext(activity, app_icon);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // 桌面的快捷动作
            Intent PhoneIntent = new Intent(Intent.ACTION_MAIN);
            PhoneIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shortcut relaunches the calling activity's class. FLAG_ACTIVITY_BROUGHT_TO_FRONT
            // asks the launcher to reuse an existing instance.
            PhoneIntent.setClassName(activity.getPackageName(), activity
                    .getClass().getName());
            PhoneIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, PhoneIntent);
            // 发送广播
            activity.sendBroadcast(shortcutintent);
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            // The flag is written only after the broadcast is sent. commit writes synchronously,
            // so a later call in the same run already sees it.
            pref.edit().putBoolean(kShortcutInstalled, true).commit();
        }
    }

    private static boolean hasInstallShortcut(Activity activity, int app_name,
                                              int app_icon) {
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        // Returns the stored flag alone. The name and icon arguments do not affect the result.
        return pref.getBoolean(kShortcutInstalled, false);
    }

    public static Bitmap clipSquareImage(Bitmap bitmap) {
        // Defaults to recycling the source bitmap.
        return clipSquareImage(bitmap, true);
    }

    public static Bitmap clipSquareImage(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Square input is returned as the same object and is never recycled, even when recycle is
        // true.
        if (w == h) {
            return bitmap;
        }
        final int x, y, cw, ch;
        if (w > h) {
            // Centre crop along the longer side. An 800x600 bitmap gives x = 100, y = 0 and a
            // 600x600 square.
            x = (w - h) / 2;
            y = 0;
            cw = ch = h;
        } else {
            x = 0;
            y = (h - w) / 2;
            cw = ch = w;
        }
        Bitmap clipBitmap = null;
        try {
            clipBitmap = Bitmap.createBitmap(bitmap, x, y, cw, ch);
        } catch (Throwable ignore) {
        }
        // The source is recycled even when creating the crop failed, in which case null is
        // returned.
        if (recycle) {
            bitmap.recycle();
        }
        return clipBitmap;
    }

    public static boolean hasInstalled(Context ctx, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A NameNotFoundException leaves packageInfo null, so a missing package reports false.
        return packageInfo != null;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available. No connection to
        // any host is attempted.
        return activeNetInfo != null && activeNetInfo.isAvailable();
    }

}
