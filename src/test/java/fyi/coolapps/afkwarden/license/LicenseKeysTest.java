/*
 * These tests check the static LicenseKeys helpers on plain strings: recognising store and signed
 * key shapes, masking, hashing and scrubbing keys out of text.
 */
package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import org.junit.jupiter.api.Test;

class LicenseKeysTest {

    static final String KEY = "AWPRO-0f0e0d0c-0b0a-4908-8706-050403029f3a";

    @Test
    void shapes() {
        assertTrue(LicenseKeys.isStoreKey(KEY));
        // Surrounding whitespace is trimmed and letter case is ignored.
        assertTrue(LicenseKeys.isStoreKey("  " + KEY.toLowerCase() + "\t"));
        assertTrue(LicenseKeys.isStoreKey(KEY.toUpperCase()));
        // Refused: null, empty, the bare prefix, one character too many, the first character
        // missing, a missing hyphen, a non-hex letter, and a signed key.
        for (String k : new String[] {null, "", "AWPRO-", KEY + "0", KEY.substring(1), KEY.replace("-4908", "4908"),
                KEY.replace('f', 'g'), "AW1.x.y"}) {
            assertFalse(LicenseKeys.isStoreKey(k), String.valueOf(k));
        }
        // After trimming, AW1. in any case counts as signed, even behind one leading quote.
        for (String k : new String[] {"AW1.x.y", " aw1.", "\"AW1.x", "'aw1.x"}) assertTrue(LicenseKeys.isSigned(k), k);
        // The dot is required, and two quotes or any other leading character are refused.
        for (String k : new String[] {null, "", "AW1", "\"\"AW1.x", "xAW1.x", KEY}) assertFalse(LicenseKeys.isSigned(k));
    }

    @Test
    void maskShowsAtMostTheLastFour() {
        assertEquals("", LicenseKeys.mask(null));
        // Null and blank input give an empty mask.
        assertEquals("", LicenseKeys.mask("   "));
        // An eight-character value shows none of its characters.
        assertEquals("****", LicenseKeys.mask("12345678"));
        // The key is trimmed, every group except the last is starred, and the last four characters
        // are kept.
        assertEquals("****-****-****-9f3a", LicenseKeys.mask(" " + KEY + " "));
        // Hashing trims too, so a key pasted with spaces or a newline keeps the same hash.
        assertEquals(LicenseKeys.hash(KEY), LicenseKeys.hash(" " + KEY + "\n"));
    }

    @Test
    void scrubReplacesEveryOccurrence() {
        // The key to scrub is trimmed, and every occurrence is replaced by its mask.
        assertEquals("a ****-****-****-9f3a b ****-****-****-9f3a", LicenseKeys.scrub("a " + KEY + " b " + KEY, " " + KEY));
        // A three-character key is not scrubbed.
        assertEquals("key abc stays", LicenseKeys.scrub("key abc stays", "abc"));
        assertEquals("other text", LicenseKeys.scrub("other text", KEY));
        assertNull(LicenseKeys.scrub(null, KEY));
        // A five-character key is replaced only where it occurs whole: its four-character prefix
        // stays.
        assertEquals("abcd is ****", LicenseKeys.scrub("abcd is abcde", "abcde"));
    }
}
