/*
 * Generates ids from 20 secure random bytes as 40 lowercase hex characters, ignoring the input;
 * one SecureRandom is shared across all calls.
 */
package com.ibm.bi.userprofile.itemStore;

import java.security.SecureRandom;

public class SecureRandomIdManager implements IDManager {
    private static final char[] hexChars = "0123456789abcdef".toCharArray();
    private static final int idSize = 20;
    private static final SecureRandom secureRandom;

    static {
        secureRandom = new SecureRandom();
    }

    @Override
    public String generateID(String object) {
        byte[] bytes = new byte[idSize];
        secureRandom.nextBytes(bytes);
        return bytesToHexString(bytes);
    }

    @Override
    public String resolveCollision(String id, String object) {
        // A fresh random id replaces the clashing one.
        return generateID(object);
    }

    private static String bytesToHexString(final byte[] bytes) {

        final char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {

            // Masking with 0xff gives a value from 0 to 255, and its high and low nibbles then
            // index hexChars; a byte of -1 becomes 255 and prints "ff".
            final int val = bytes[i] & 0xff;
            hex[i * 2] = hexChars[val>>>4];
            hex[i * 2 + 1] = hexChars[val&0xf];
        }

        return new String(hex);
    }

}
