package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.lib.bouncycastle.math.ec.rfc8032.Ed25519;

import java.util.Arrays;
import java.util.Base64;

/** Reading and checking Ed25519 keys in the shapes the license file carries them: the base64 of the standard public-key encoding, and the signature.
 * It checks only. It holds no signing key and creates no signature. */
final class Ed25519Keys {

    /** The ASN.1 bytes that a SubjectPublicKeyInfo of an Ed25519 key starts with:
     * SEQUENCE { SEQUENCE { OID 1.3.101.112 }, BIT STRING { 00 ...
     * What follows is the 32 bytes that are the key itself. */
    private static final byte[] SPKI_PREFIX = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    /**
     * Size of a raw Ed25519 public key.
     */
    static final int PUBLIC_KEY_BYTES = 32;
    /**
     * Size of an Ed25519 signature.
     */
    static final int SIGNATURE_BYTES  = 64;

    private Ed25519Keys() { }

    /** The naked 32 bytes a public key gives when read as the base64 of the standard public-key encoding.
     * Null when the text says nothing of one: empty, not base64, the wrong length, another algorithm. */
    static byte[] publicKeyFromSpki(String b64) {
        if (b64 == null || b64.trim().isEmpty()) return null;
        byte[] der;
        try {
            der = Base64.getDecoder().decode(b64.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // The input must be exactly 12 + 32 = 44 bytes. Any other length is rejected before the
        // prefix is looked at.
        if (der.length != SPKI_PREFIX.length + PUBLIC_KEY_BYTES) return null;
        // A 44-byte encoding with a different header, such as another algorithm's key, is rejected
        // here.
        if (!Arrays.equals(Arrays.copyOf(der, SPKI_PREFIX.length), SPKI_PREFIX)) return null;
        return Arrays.copyOfRange(der, SPKI_PREFIX.length, der.length);
    }

    /** The base64 of the standard public-key encoding that carries the 32 bytes of a public key: what
     * {@link #publicKeyFromSpki} takes apart. */
    static String spkiOf(byte[] publicKey) {
        // copyOf pads the prefix with zeros up to 44 bytes, and the arraycopy then fills those 32
        // zeros. A key shorter than 32 bytes makes arraycopy throw. Bytes past the 32nd are
        // ignored.
        byte[] der = Arrays.copyOf(SPKI_PREFIX, SPKI_PREFIX.length + PUBLIC_KEY_BYTES);
        System.arraycopy(publicKey, 0, der, SPKI_PREFIX.length, PUBLIC_KEY_BYTES);
        return Base64.getEncoder().encodeToString(der);
    }

    /** Whether {@code signature} is a real signature of {@code message} made with the secret key of {@code publicKey}.
     * False for any mangled key, any mangled signature, or any failure of the verification itself. */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        // These lengths are checked first because the library call takes offsets, not lengths, for
        // the key and signature.
        if (publicKey == null || publicKey.length != PUBLIC_KEY_BYTES) return false;
        if (signature == null || signature.length != SIGNATURE_BYTES) return false;
        if (message == null) return false;
        try {
            return Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }
}
