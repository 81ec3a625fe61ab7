/*
 * Turns a string of hexadecimal digit pairs into bytes, the first digit of each pair giving the
 * high four bits.
 */
package com.ralbetix.utils;

import org.apache.http.util.ByteArrayBuffer;

public class Base16 {

    public static byte[] decode(String aContent) {
        ByteArrayBuffer buffer;
        // Null or empty input gives an empty array, not an exception.
        if(aContent == null || aContent.length() == 0) {
            return new byte[0];
        }

        // Each byte needs exactly two digits, so an odd length is rejected before any output is
        // built.
        if(aContent.length() % 2 != 0) {
            throw new IllegalArgumentException("String doesn't contain valid Base16 content");
        }

        buffer = new ByteArrayBuffer(aContent.length() / 2);
        for (int i = 0; i < aContent.length(); i += 2) {
            int higherNibble = Character.digit(aContent.charAt(i), 16);
            int lowerNibble = Character.digit(aContent.charAt(i + 1), 16);
            // For "a7", 10 << 4 plus 7 gives 167, and the cast stores it as byte -89;
            // Character.digit accepts either letter case.
            int value = (higherNibble << 4) + lowerNibble;
            byte byteValue = (byte)value;
            buffer.append(byteValue);
        }

        return buffer.toByteArray();
    }
}
