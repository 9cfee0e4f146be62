package com.solrodor.racingcourier.utility;

/**
 * Standard padded Base64 (RFC 4648), used by SPManager to encode stored keys and values.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
