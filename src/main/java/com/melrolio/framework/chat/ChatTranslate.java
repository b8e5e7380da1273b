/*
 * Translates chat text through an HTTP service on a shared thread pool sized to the processor
 * count. The text is Base64-encoded, URL-encoded and signed with an MD5 over the raw text, target
 * language, Unix time in seconds and a fixed key, then fetched with a GET. The text and detected
 * source language of the reply's first translation go to the listener on the pool thread, and only
 * when that text is non-empty. Errors are logged and the listener is not called.
 */
package com.melrolio.framework.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.melrolio.framework.util.MelrolioLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatTranslate {

    /**
     * Placeholders in order: encoded source text, time in seconds, target language, signature.
     */
    private static final String url = "http://translate.example/t2.php?src=%s&time=%s&to=%s&sign=%s";
    private static final ExecutorService execService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * @param id        text id
     * @param src       text to be translated
     * @param listener  callback listener
     */
    public static void translate(final int id, final String src, final TranslateListener listener) {
        // translate into the default locale
        final Locale locale = Locale.getDefault();
        // make Locale code to Locale format
        final String targetLanguage = new StringBuilder(locale.getLanguage()).append("-").append(locale.getCountry().toUpperCase()).toString();
        // real translate
        translate(id, src, targetLanguage, listener);
    }

    /**
     * The listener runs on a pool thread, not on the caller's thread.
     */
    public static void translate(final int id, final String src, final String targetLanguage, final TranslateListener listener) {
        execService.execute(new Runnable() {
            @Override
            public void run() {
                String[] result = doTranslate(src, targetLanguage);
                if (result != null) {
                    String text = result[0];
                    String detectedLang = result[1];
                    listener.onTranslateFinish(text, detectedLang);
                }
            }
        });
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private static String[] doTranslate(final String src, final String to) {
        String[] result = null;
        int i = 0;
        // NO_WRAP keeps the Base64 text on one line, and Uri.encode escapes '+', '/' and '=' so
        // the text survives as a query value.
        String str = Uri.encode(Base64.encodeToString(src.getBytes(), Base64.NO_WRAP));
        // The same seconds value goes into both the signature and the query, so the two must come
        // from this one reading.
        final String time = String.format("%d", System.currentTimeMillis() / 1000), sign;
        try {
            // Hashes the raw text, not the encoded form, followed by target, time and key as one
            // joined input.
            sign = md5(src, to, time, "TRANSLATE_SIGN_KEY");
            final String trans = String.format(url, str, time, to, sign);

            HttpURLConnection con = (HttpURLConnection) new URL(trans).openConnection();
            // Any status other than 200 is thrown, so the shared catch logs it and result stays
            // null.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((i = is.read()) != -1) {
                    baos.write(i);
                }
                str = new String(baos.toByteArray());
                // Expects data.translations[0]; a missing field throws JSONException, which is
                // logged below.
                final JSONObject translations = new JSONObject(str).getJSONObject("data").getJSONArray("translations").getJSONObject(0);
                str = translations.getString("translatedText");

                // An empty translation leaves result null, so the listener is not called.
                if (!TextUtils.isEmpty(str)) {
                    String lang = translations.optString("detectedSourceLanguage");
                    result = new String[] {str, lang};
                }
            } else {
                throw new Exception("" + con.getResponseCode() + " " + con.getResponseMessage());
            }
        } catch (Exception e) {
            MelrolioLog.e(e);
        }
        return result;
    }

    /**
     * Feeds each string into one digest in argument order, so md5("a", "b") equals the hash of
     * "ab".
     */
    private static String md5(final String... strings) throws NoSuchAlgorithmException {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (String s : strings) {
            md5.update(s.getBytes());
        }
        return toHex(md5.digest());
    }

    private static final char[] hexChars = "0123456789abcdef".toCharArray();

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so MD5's 16 bytes become 32
     * characters; for example byte 0xA3 (-93) gives index 10 'a' then 3, "a3". The & 0xff stops
     * sign extension from making the high-nibble index negative.
     */
    private static String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (byte bt : bytes) {
            sb.append(hexChars[(bt & 0xff) >> 4]).append(hexChars[bt & 0x0f]);
        }

        return sb.toString();
    }

    public interface TranslateListener {
        public void onTranslateFinish(String translateText, String language);
    }

}
