/*
 * Computes lowercase hex MD5 digests with one shared MessageDigest and one StringBuilder. Both
 * methods are static synchronized on the class, so calls cannot interleave on that shared state.
 */
package com.velvalix.booksdk.ui;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static MessageDigest messageDigest;
    private static StringBuilder hexBuilder;

    static {
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
        }
        hexBuilder = new StringBuilder();
    }

    public static synchronized String md5(String str) {
        String result;
        try {
            // The string's bytes come from the platform default charset. Any exception, such as
            // one from a null str, yields an empty string.
            result = md5(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static synchronized String md5(byte[] data) {
        messageDigest.reset();
        messageDigest.update(data);
        byte[] bytes = messageDigest.digest();
        hexBuilder.setLength(0);
        for (byte aByte : bytes) {
            int i = aByte & 0xFF;
            // Each byte is padded to two digits, so 0x0a becomes 0a and the output is always 32
            // characters.
            if (i < 16) {
                hexBuilder.append('0');
            }
            hexBuilder.append(Integer.toHexString(i));
        }
        return hexBuilder.toString();
    }
}
