/*
 * Hex-encodes byte arrays using a static table of upper-case digits.
 */
package com.brivirix.hd3.domain.utils;

/** Byte helpers. */
public final class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /** Two upper-case hex digits per byte, no separators (EWS HexEntryId form). */
    public static String byteArrayToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops sign extension, so a negative byte still indexes
            // 0..15: 0xA5 gives 'A' and then '5'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
