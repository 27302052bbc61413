package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.util.Hashing;

import java.util.regex.Pattern;

/** What the handling code needs to say about keys: the shape of a store key, the prefix of a signed token, a masked
 * form that is safe to show, the hash, and scrubbing a key out of text. */
public final class LicenseKeys {

    /** The most characters a key may have. */
    public static final int MAX_LENGTH = 256;

    /** The shape of a key from the store: AWPRO- and a UUID, in any case. */
    private static final Pattern STORE_KEY = Pattern.compile(
        "(?i)AWPRO-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private LicenseKeys() { }

    /** The provided value, trimmed; the empty text for null. */
    public static String normalize(String raw) { return raw == null ? "" : raw.trim(); }

    /**
     * Surrounding whitespace is trimmed first, and case is ignored.
     */
    public static boolean isStoreKey(String key) { return STORE_KEY.matcher(normalize(key)).matches(); }

    /** Whether the value starts with the prefix of a signed token, in any case, after an optional opening quote. */
    public static boolean isSigned(String raw) {
        String key = normalize(raw);
        // One leading quote is skipped, so "\"aw1.x" counts as signed. No closing quote is
        // required.
        int from = !key.isEmpty() && (key.charAt(0) == '"' || key.charAt(0) == '\'') ? 1 : 0;
        // Matches ignoring case. A value shorter than the prefix gives false, not an exception.
        return key.regionMatches(true, from, "AW1.", 0, "AW1.".length());
    }

    /** A form of the key that is safe to show in messages and logs: at most its last four characters. */
    public static String mask(String raw) {
        String key = normalize(raw);
        if (key.isEmpty()) return "";
        // Keys of up to 8 characters show nothing of themselves.
        if (key.length() <= 8) return "****";
        // For example, "AWPRO-...-9f3a1b2c" shows as "****-****-****-1b2c".
        return "****-****-****-" + key.substring(key.length() - 4);
    }

    /** The SHA-256, in hex, of the normalized key. */
    public static String hash(String raw) {
        // Trimmed first, so " key " and "key" give the same hash.
        return Hashing.sha256Hex(normalize(raw));
    }

    /** Replaces every occurrence of the key in the text with {@link #mask(String)}. Keys shorter than four characters are left. */
    public static String scrub(String text, String raw) {
        String key = normalize(raw);
        // Null text comes back as null, and keys under four characters leave the text unchanged.
        if (text == null || key.length() < 4) return text;
        // Replaces every exact, case-sensitive occurrence of the trimmed key; other spellings of
        // it stay in the text.
        return text.contains(key) ? text.replace(key, mask(key)) : text;
    }

}
