package com.welrovan.smart.android.lock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Turns a drawn pattern into the string that is stored for it.
 */
public class LockPatternUtils {

    /**
     * The SHA-1 of the pattern, in lowercase hex: one byte a dot (row * 3 + column), in the order
     * the dots were joined.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        // An empty pattern still hashes, giving the digest of no bytes.
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Dots are numbered 0 to 8 row by row, e.g. row 1, column 2 is 5; changing this
            // numbering changes every stored hash.
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            StringBuilder hex = new StringBuilder();
            // %02x prints each digest byte as exactly two hex digits, so the result is always 40
            // characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
