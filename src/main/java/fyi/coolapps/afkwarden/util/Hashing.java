/*
 * Static helpers that turn bytes into lower-case hex and back, fill arrays from one shared
 * SecureRandom, hash UTF-8 text with SHA-256, compute HMAC-SHA256 and compare byte arrays. The
 * digest and MAC helpers wrap GeneralSecurityException in IllegalStateException, so callers need
 * not catch a checked exception.
 */
package fyi.coolapps.afkwarden.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Hex, random bytes, SHA-256 and HMAC-SHA256. */
public final class Hashing {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hashing() { }

    /** Lower-case hex. */
    public static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first. The shift sign-extends negative bytes, so the 0xf mask keeps only
            // bits 4 to 7; for example, byte 0xA3 gives 'a' and then '3'.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** The bytes of hex text, in either case; IllegalArgumentException for anything else. */
    public static byte[] unhex(String hex) {
        // Each byte needs two characters, so odd-length text is refused before any work. Null also
        // ends here with IllegalArgumentException.
        if (hex == null || hex.length() % 2 != 0) throw new IllegalArgumentException("not hex");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit gives -1 for a character that is not a hex digit, so one bad
            // character rejects the whole text.
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    /** SHA-256 of the UTF-8 bytes of the text, in hex. */
    public static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares in time that does not depend on where the arrays differ. */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Null on either side counts as unequal rather than throwing. Arrays of different length
        // also compare unequal.
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }
}
