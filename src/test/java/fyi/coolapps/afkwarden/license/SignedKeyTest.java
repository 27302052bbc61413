/*
 * Checks that SignedKey.verify and SignedProvider refuse keys in a fixed order. An unusable public
 * key makes every key NOT_CONFIGURED. With a usable one, bad shapes, padding and non-canonical
 * base64 are MALFORMED before any signature work. Only a well-formed key then reaches
 * BAD_SIGNATURE. The helpers pass an empty set, a fixed id and time zero, so each verdict depends
 * only on the key and the public key.
 */
package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import fyi.coolapps.afkwarden.util.Hashing;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** Refusals only: the public key is 32 random bytes, no signing key exists and no signature is valid. */
class SignedKeyTest {

    static final String PUBLIC_KEY = Ed25519Keys.spkiOf(Hashing.randomBytes(32));
    static final String PAYLOAD = b64("{\"v\":1,\"id\":\"t1\",\"tier\":\"pro\",\"iat\":0}".getBytes(StandardCharsets.UTF_8));
    /**
     * Sixty-four zero bytes have the signature's length, so keys using it pass every shape check
     * and can only fail on the signature itself.
     */
    static final String SIGNATURE = b64(new byte[64]);

    /**
     * The URL-safe alphabet without '=' is the form the keys must use; the padded and '+' variants
     * below are refused for leaving it.
     */
    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Every call must be a refusal, so an accidental acceptance fails here rather than comparing a
     * null refusal.
     */
    static String refusal(String key, String publicKey) {
        SignedKey.Verdict v = SignedKey.verify(key, publicKey, Collections.<String>emptySet(), "0123456789ab", 0L);
        assertFalse(v.accepted());
        return v.refusal;
    }

    static SignedProvider provider(String publicKey) {
        return new SignedProvider(publicKey, Collections.<String>emptySet(), () -> "0123456789ab", () -> 0L);
    }

    @Test
    void withoutPublicKeyEveryKeyIsNotConfigured() {
        for (String pk : new String[] {"", "not base64!", Base64.getEncoder().encodeToString(new byte[44])}) {
            assertEquals(SignedKey.NOT_CONFIGURED, refusal("AW1." + PAYLOAD + "." + SIGNATURE, pk));
        }
        // "AW1.x.y" is MALFORMED under a real public key, yet here it reports
        // signed-not-configured, so the missing public key is checked first.
        assertEquals("signed-not-configured", provider("").activate("AW1.x.y", "label").reasonCode);
    }

    @Test
    void malformedShapesAreRefusedBeforeTheSignature() {
        // The loop stops at MAX_LENGTH + 1 characters, the shortest key over the limit.
        StringBuilder tooLong = new StringBuilder("AW1." + PAYLOAD + ".");
        while (tooLong.length() <= LicenseKeys.MAX_LENGTH) tooLong.append('A');
        String[] keys = {
            null, "AW1.x.y", "AW1." + PAYLOAD, "AW1." + PAYLOAD + ".", "AW1." + PAYLOAD + "." + SIGNATURE + ".x",
            "aw1." + PAYLOAD + "." + SIGNATURE, "AW1.." + SIGNATURE, "AW1." + PAYLOAD + "." + b64(new byte[63]),
            "AW1." + PAYLOAD + "." + SIGNATURE.replace('A', '+'), tooLong.toString(),
        };
        // Passing k as the message names the case that failed.
        for (String k : keys) assertEquals(SignedKey.MALFORMED, refusal(k, PUBLIC_KEY), k);
    }

    @Test
    void paddingAndNonCanonicalBase64AreMalformed() {
        // Sixty-four bytes encode to 86 characters, and padding adds "==" to make 88.
        String padded = Base64.getUrlEncoder().encodeToString(new byte[64]);
        // 64 bytes leave 4 unused bits in the last character; setting one spells the same bytes otherwise.
        String nonCanonical = SIGNATURE.substring(0, SIGNATURE.length() - 1) + "B";
        // The 7 bytes of {"v":1} leave one byte over, so this payload ends in "==".
        String paddedPayload = Base64.getUrlEncoder().encodeToString("{\"v\":1}".getBytes(StandardCharsets.UTF_8));
        for (String k : new String[] {PAYLOAD + "." + padded, PAYLOAD + "." + nonCanonical, paddedPayload + "." + SIGNATURE}) {
            assertEquals(SignedKey.MALFORMED, refusal("AW1." + k, PUBLIC_KEY), k);
        }
    }

    @Test
    void wellFormedKeyWithoutItsSignatureIsBadSignature() {
        // The surrounding spaces do not make this MALFORMED, so the key is trimmed before its
        // shape is judged, and the random signature then fails.
        assertEquals(SignedKey.BAD_SIGNATURE, refusal(" AW1." + PAYLOAD + "." + b64(Hashing.randomBytes(64)) + " ", PUBLIC_KEY));
        // A refusal through the provider falls back to the FREE tier.
        Answer a = provider(PUBLIC_KEY).validate("AW1." + PAYLOAD + "." + SIGNATURE, "t1");
        assertEquals(SignedKey.BAD_SIGNATURE + " FREE", a.reasonCode + " " + a.tier);
    }
}
