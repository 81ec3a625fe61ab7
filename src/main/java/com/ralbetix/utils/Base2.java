/*
 * Converts bytes to and from strings of '0' and '1' characters, eight per byte with the most
 * significant bit first. encode always emits exactly eight characters per byte, and decode parses
 * each group of eight back to one byte. Base32 uses both methods as its bit-level stage.
 */
package com.ralbetix.utils;

import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class Base2 {

    /**
     * Bits per byte and characters per encoded byte; decode also requires its input length to be a
     * multiple of this.
     */
    private static int BYTE_SIZE = 8;

    public static String encode(byte[]aSource) {
        if(aSource == null || aSource.length == 0) {
            return "";
        }

        int charsCount = aSource.length;

        StringBuilder strBuilder = new StringBuilder(BYTE_SIZE * charsCount);

        for (int i = 0; i < charsCount; i++) {
            // A negative byte is sign-extended, so -1 gives 32 ones, while a positive byte loses
            // its leading zeros, so 5 gives "101".
            String binString = Integer.toBinaryString(aSource[i]);

            int bitsCount = Math.min(binString.length(), BYTE_SIZE);

            // Keeps only the low eight bits, which drops the sign extension: -1 becomes
            // "11111111".
            binString = binString.substring(binString.length() - bitsCount);
            // Short strings are left-padded with zeros, so "101" becomes "00000101".
            int paddingCount = BYTE_SIZE - bitsCount;

            for (int bit = 0; bit < paddingCount; bit++) {
                strBuilder.append('0');
            }

            strBuilder.append(binString);
        }

        return strBuilder.toString();
    }

    public static byte[] decode(String aBinary) throws IOException {
        ByteArrayBuffer buffer;
        // checking incoming data
        if(aBinary == null || aBinary.length() == 0) {
            return new byte[0];
        }

        if(aBinary.length() % BYTE_SIZE != 0) {
            throw new IOException("Invalid Base2 source length");
        }

        int bitsCount = aBinary.length();

        buffer = new ByteArrayBuffer(bitsCount / BYTE_SIZE);

        for (int i = 0; i < bitsCount; i += BYTE_SIZE) {
            String s = aBinary.substring(i, BYTE_SIZE + i);
            try {
                // "11111111" parses to 255 and the cast yields byte -1, matching what encode
                // produced for -1.
                byte characterCode = (byte)Integer.parseInt(s, 2);

                buffer.append(characterCode);
            }
            catch (NumberFormatException ex) {
                // Characters other than binary digits raise NumberFormatException, which is
                // reported here as an IOException.
                throw new IOException("Invalid Base2 character");
            }
        }

        return buffer.toByteArray();
    }
}
