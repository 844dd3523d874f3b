/*
 * Hashes text as UTF-8 and returns the digest as lowercase hex: md5 gives 32 characters and digest
 * gives 64.
 */
package com.gl.reonlinegame.statistics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static String md5(String text) {
        return hex("MD5", text);
    }

    /**
     * SHA-256 of the text, used to sign events.
     */
    public static String digest(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Java bytes are signed, but %02x on a byte prints its unsigned value with a
                // leading zero: -1 becomes ff and 10 becomes 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
