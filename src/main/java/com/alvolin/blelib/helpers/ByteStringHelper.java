/*
 * Static byte and hex-text utilities: uppercase hex encoding, hex decoding to bytes or to unsigned
 * ints, padding of strings, an 8-bit additive checksum, and splitting a byte array into fixed-size
 * chunks. decodeHexString and hexToByte go through toDigit, which rejects any non-hex character
 * with IllegalArgumentException. fromHexString instead pads its input to 16 characters and uses
 * Integer.parseInt.
 */
package com.alvolin.blelib.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteStringHelper {


    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so the nibbles index the
            // table as "FF" instead of going out of range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a string of hex characters into a byte array
     * <p/>
     * (hex decode a string.)
     *
     * @param HexEncoded Hex Encoded String.
     * @return byte array
     */

    public static byte[] decodeHexString(String HexEncoded) {
        // An odd-length input leaves its last character without a pair, and substring(index, index
        // + 2) then throws StringIndexOutOfBoundsException.
        byte[] Result = new byte[HexEncoded.length() / 2];

        for (int index = 0; index < HexEncoded.length(); index += 2) {
            Result[index / 2] = hexToByte(HexEncoded.substring(index, index + 2));
        }
        return Result;
    }


    public static byte hexToByte(String inHex) {
        // The high nibble is shifted left by four and the low nibble added, e.g. "A5" gives
        // 10*16+5 = 165, which casts to byte -91.
        return (byte) ((toDigit(inHex.charAt(0)) << 4) + toDigit(inHex.charAt(1)));
    }


    /**
     * Returns str unchanged when it is null or already at least strLength long; otherwise it fills
     * up to exactly strLength with paddingChar, at the front or at the back.
     */
    public static String paddingString(String str, int strLength, char paddingChar, boolean toAppendBefore) {

        String paddedString = str;

        if (str != null) {
            int sizeDiff = strLength - str.length();

            if (sizeDiff <= 0) {
                return str;
            }

            StringBuffer sb = new StringBuffer(str);
            char[] padding = new char[sizeDiff];
            Arrays.fill(padding, paddingChar);

            if (toAppendBefore) {
                sb.insert(0, padding);
            } else {
                sb.append(padding);
            }

            paddedString = sb.toString();

        }

        return paddedString;
    }

    private static int toDigit(char hexDigit) {
        int digit = Character.digit(hexDigit, 16);
        if (digit == -1) {
            throw new IllegalArgumentException(
                    "Invalid Hexadecimal Character: " + hexDigit);
        }
        return digit;
    }

    /**
     * Left-padding to 16 characters turns "1A" into "000000000000001A", which yields eight ints
     * with the last one 26; longer input is not cut, and an odd length throws in substring.
     */
    public static int[] fromHexString(String hexString) {
        hexString =
                ByteStringHelper.paddingString(hexString, 16, '0', true);
        int length = hexString.length();
        int[] result = new int[length / 2];
        for (int i = 0; i < length; i += 2) {
            result[i / 2] = Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return result;
    }


    /**
     * calculate checkSum
     */
    public static byte getCheckSumBio(byte[] byteBuffer) {

        // A null buffer yields checksum 0, the same as an empty one.
        if (byteBuffer == null) {
            return 0x00;
        }

        int checksum = 0;

        for (byte aByteBuffer : byteBuffer) {
            // Sums unsigned byte values modulo 256, e.g. 0xF0 + 0x20 gives 0x10.
            checksum = (checksum + (aByteBuffer & 0xFF)) & 0xFF;
        }
        return (byte) (checksum & 0xFF);
    }


    /**
     * Splits the array into consecutive parts of the requested size;
     * the last part holds the remainder.
     *
     * @param arrBytes      source array
     * @param PartitionSize size of each part
     * @return list of parts
     */
    public static List<byte[]> getPartitions(byte[] arrBytes, int PartitionSize) {

        List<byte[]> partitions = new ArrayList<byte[]>();
        int start = 0;

        // The strict < leaves a final full-size chunk to the remainder branch below, so 32 bytes
        // with size 16 give two parts of 16 and 33 bytes give 16, 16 and 1; an empty array gives
        // an empty list.
        while (start + PartitionSize < arrBytes.length) {

            int end = start + PartitionSize;
            partitions.add(Arrays.copyOfRange(arrBytes, start, end));
            start = end;

        }

        if (arrBytes.length - start > 0) {
            partitions.add(Arrays.copyOfRange(arrBytes, start, arrBytes.length));
        }

        return partitions;

    }
}
