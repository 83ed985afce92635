/*
 * Wraps android.util.Base64 with NO_WRAP in both directions, so encoded text stays on one line and
 * decode expects that form.
 */
package kr.co.sysavan.sspatcher;

/**
 * Standard Base64 without line breaks, so its text never holds SSCrypto's ']' separator.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
