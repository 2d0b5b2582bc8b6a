/*
 * Computes MD5 digests as lowercase hex text. A file is streamed through a 64 KiB buffer, and a
 * string is hashed from its UTF-8 bytes. Both paths end in hex, which turns each byte into two
 * digits.
 */
package com.talreria.open.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilsMd5 {

    /** Lowercase hex MD5 of the file's bytes, or null when the file can't be read. */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /** Lowercase hex MD5 of the string's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shifting and then masking with 15 gives each nibble as 0..15 whatever the byte's
            // sign. For example, byte -1 (0xFF) gives "ff" and 0x0A gives "0a", so leading zeros
            // are kept.
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }
}
