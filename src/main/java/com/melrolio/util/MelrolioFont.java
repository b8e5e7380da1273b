package com.melrolio.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * <pre>
 * lookup order in {@link #get(Context, String, int)}:
 * 1. cached typeface (registered or previously created)
 * 2. createFromFile (absolute ".ttf" path) or createFromAsset (relative ".ttf" path)
 * 3. create(String familyName, int style)
 * 
 * how to use:
 * 1. to replace a font by a ttf file, call one of {@link #load(Context, byte[], String...)},
 *    {@link #loadFromFile(File, String...)} or {@link #loadFromAsset(Context, String, String...)}.
 * 2. to replace a font with the system font, call {@link #replaceWithSystemFont(boolean, String...)}.
 * </pre>
 */
public class MelrolioFont {

    private static final String SystemFont = "SystemFont";
    private static final String SystemBoldFont = "SystemBoldFont";
    private static HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Style only changes the cache key when not NORMAL, e.g. "a.ttf" with BOLD (1) is cached as
     * "a.ttf@1", while the plain face stays under "a.ttf".
     */
    public static Typeface get(Context ctx, String fontName, int style) {
        Typeface tf = null;
        // The two reserved names are matched ignoring case and map to the default face;
        // SystemBoldFont forces BOLD whatever style was passed.
        if (SystemFont.equalsIgnoreCase(fontName)) {
            fontName = null;
        } else if (SystemBoldFont.equalsIgnoreCase(fontName)) {
            fontName = null;
            style = Typeface.BOLD;
        }

        if (TextUtils.isEmpty(fontName)) {
            tf = Typeface.defaultFromStyle(style);
        } else {
            String fullName = fontName;
            if (style != Typeface.NORMAL) {
                fullName = String.format("%s@%s", fontName, String.valueOf(style));
            }
            tf = cache.get(fullName);
            if (tf == null) {
                // A face registered by load, loadFromFile, loadFromAsset or replaceWithSystemFont
                // is keyed by bare name, so styled requests derive from it and do not reload the
                // file.
                Typeface baseTypeface = cache.get(fontName);
                if (baseTypeface != null) {
                    tf = Typeface.create(baseTypeface, style);
                    cache.put(fullName, tf);
                } else {
                    if (fontName.toLowerCase().endsWith(".ttf")) {
                        // Only a leading '/' counts as absolute; any other ".ttf" name is looked
                        // up inside the assets.
                        boolean isAbsolute = fontName.charAt(0) == '/';
                        try {
                            if (isAbsolute) {
                                tf = Typeface.createFromFile(fontName);
                            } else {
                                tf = Typeface.createFromAsset(ctx.getAssets(), fontName);
                            }
                            // The unstyled face is cached under the bare name too, so a later
                            // request in another style reuses it.
                            cache.put(fontName, tf);
                            if (style != Typeface.NORMAL) {
                                tf = Typeface.create(tf, style);
                                cache.put(fullName, tf);
                            }
                            return tf;
                        } catch (Exception e) {
                            // On failure this falls through to Typeface.create by family name, so
                            // a missing ttf still yields a face, and that fallback is cached under
                            // the full name.
                            if (isAbsolute) {
                                logError("loadFromFile:%s", fontName);
                            } else {
                                logError("loadFromAsset:%s", fontName);
                            }
                            e.printStackTrace();
                        }
                    }
                    tf = Typeface.create(fontName, style);
                    cache.put(fullName, tf);
                }
            }
        }

        return tf;
    }
    

    public static Typeface get(Context ctx, String fontName) {
        return get(ctx, fontName, Typeface.NORMAL);
    }

    /**
     * register a typeface under the given font names
     * 
     * @param typeFace
     *            typeface to register
     * @param fontNames
     *            names to map to the typeface
     */
    private static void set(Typeface typeFace, String... fontNames) {
        // Later registrations under the same name replace earlier ones, including faces cached by
        // get.
        for (String fontName : fontNames) {
            cache.put(fontName, typeFace);
        }
    }

    /**
     * replace fonts by ttf data
     * 
     * @param data
     *            ttf font data
     * @param fontNames
     *            replace original fonts
     */
    public static void load(Context ctx, byte[] data, String... fontNames) {
        // Every call writes to the same "temp.ttf", so concurrent calls would overwrite each
        // other's data.
        File temp = new File(ctx.getCacheDir(), "temp.ttf");
        temp.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(temp)) {
            os.write(data);
            os.flush();
        } catch (Exception e) {
            // A write failure returns silently, leaving the cache unchanged and logging nothing.
            return;
        }

        Typeface typeFace = Typeface.createFromFile(temp);

        // The file is deleted right after the Typeface is created from it.
        temp.delete();

        set(typeFace, fontNames);
    }

    /**
     * replace fonts by a ttf file
     * 
     * @param file
     *            ttf font file
     * @param fontNames
     *            replace original fonts
     */
    public static void loadFromFile(File file, String... fontNames) {
        try {
            Typeface typeFace = Typeface.createFromFile(file);
            set(typeFace, fontNames);
        } catch (Exception e) {
            logError("loadFromFile:%s", file.getPath());
            e.printStackTrace();
        }
    }

    /**
     * replace fonts by a ttf asset
     * 
     * @param path
     *            ttf font path in the assets
     * @param fontNames
     *            replace original fonts
     */
    public static void loadFromAsset(Context ctx, String path, String... fontNames) {
        try {
            Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(), path);
            set(typeFace, fontNames);
        } catch (Exception e) {
            logError("loadFromAsset:%s", path);
            e.printStackTrace();
        }
    }

    private static void logError(String format, Object... args) {
        Log.e("MelrolioFont", String.format(format, args));
    }

    public static void replaceWithSystemFont(boolean bold, String... fontNames) {
        Typeface typeFace = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        set(typeFace, fontNames);
   }
}
