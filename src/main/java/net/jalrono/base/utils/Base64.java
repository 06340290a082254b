/*
 * Wraps android.util.Base64 for text. Encoding takes the string's UTF-8 bytes and emits one
 * unbroken line, while decode(String) uses the DEFAULT flags and reads the bytes back as UTF-8.
 */
package net.jalrono.base.utils;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text, without line breaks.
 */
public class Base64 {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encodeToString(String text) {
        return android.util.Base64.encodeToString(text.getBytes(UTF_8), android.util.Base64.NO_WRAP);
    }

    public static String decode(String base64) {
        return new String(decode(base64, android.util.Base64.DEFAULT), UTF_8);
    }

    public static byte[] decode(String base64, int flags) {
        return android.util.Base64.decode(base64, flags);
    }

    private Base64() {
    }
}
