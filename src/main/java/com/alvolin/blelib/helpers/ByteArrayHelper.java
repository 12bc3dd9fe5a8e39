package com.alvolin.blelib.helpers;

public class ByteArrayHelper {

    /**
     * Reverses the array in place, e.g. {01, 02, 03} becomes {03, 02, 01}; a null or empty array
     * is left as it is.
     */
    public static void reverse(byte[] bytes) {
        if (bytes == null) {
            return;
        }

        for (int left = 0, right = bytes.length - 1; left < right; left++, right--) {
            byte tmp = bytes[left];
            bytes[left] = bytes[right];
            bytes[right] = tmp;
        }
    }

    /**
     * The four bytes of the value, lowest byte first (little-endian), e.g. 9 gives {09, 00, 00, 00}.
     */
    public static byte[] getBytesInt(int value) {
        return new byte[]{
                (byte) value,
                (byte) (value >>> 8),
                (byte) (value >>> 16),
                (byte) (value >>> 24)
        };
    }

    /**
     * The two bytes of the value, lowest byte first (little-endian), e.g. 8 gives {08, 00}.
     */
    public static byte[] getBytesShort(short value) {
        return new byte[]{
                (byte) value,
                (byte) (value >>> 8)
        };
    }
}
