/*
 * Wraps android.util.Base64: encoding never inserts line breaks, and decoding turns the platform's
 * IllegalArgumentException on bad input into the checked UtilException.
 */
package us.evveno.android.util;

import android.util.Base64;

/**
 * Base64 without line breaks, in the standard or the web-safe alphabet.
 */
public final class Base64Codec {

    public static String encode(byte[] data, boolean webSafe) {
        // URL_SAFE uses - and _ in place of + and /.
        return Base64.encodeToString(data, webSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP);
    }

    public static String encodeBytes(byte[] data) {
        return encode(data, false);
    }

    public static byte[] decode(String text) throws UtilException {
        // DEFAULT decodes the standard alphabet.
        return decode(text, Base64.DEFAULT);
    }

    public static byte[] decodeWebSafe(String text) throws UtilException {
        return decode(text, Base64.URL_SAFE);
    }

    private static byte[] decode(String text, int flags) throws UtilException {
        try {
            return Base64.decode(text, flags);
        } catch (IllegalArgumentException e) {
            throw new UtilException(e.getMessage());
        }
    }
}
