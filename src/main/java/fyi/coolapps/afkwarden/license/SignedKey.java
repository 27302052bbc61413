package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Offline, signed entitlement keys, verified locally against the build's public key.
 *
 * Wire shape: {@code AW1.<base64url-nopad(payload-json)>.<base64url-nopad(ed25519-signature)>}.
 * The signature covers the ASCII bytes {@code AW1.<payload>}. The payload is JSON, every known claim
 * is checked here, and unknown fields are ignored.
 */
public final class SignedKey {
    public static final String PREFIX = "AW1.";

    /** The only payload schema this build understands. */
    static final int VERSION = 1;
    /** Longest licensee name accepted in the "to" claim. */
    static final int MAX_LICENSEE = 64;

    // Refusal codes reported for a rejected key.
    static final String NOT_CONFIGURED = "signed-not-configured";
    static final String MALFORMED = "signed-malformed";
    static final String BAD_SIGNATURE = "signed-bad-signature";
    static final String REVOKED = "signed-revoked";
    static final String OTHER_INSTALL = "signed-other-install";
    static final String EXPIRED = "key-expired";

    // id: 1..32 characters of [A-Za-z0-9_-].
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * install: exactly 12 lowercase hex characters.
     */
    private static final Pattern INSTALL = Pattern.compile("[0-9a-f]{12}");

    /** 9999-12-31T23:59:59Z in epoch seconds. */
    private static final long MAX_EPOCH_SECOND = 253402300799L;

    private SignedKey() {
    }

    public static final class Payload {
        public final String id;
        public final Tier tier;
        public final String licensee;
        public final String install;
        public final long issuedAtMillis;
        public final Long expiresAtMillis;

        Payload(String id, Tier tier, String licensee, String install,
                long issuedAtMillis, Long expiresAtMillis) {
            this.id = id;
            this.tier = tier;
            this.licensee = licensee;
            this.install = install;
            this.issuedAtMillis = issuedAtMillis;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    public static final class Verdict {
        public final Payload payload;
        public final String refusal;

        private Verdict(Payload payload, String refusal) {
            this.payload = payload;
            this.refusal = refusal;
        }

        public boolean accepted() {
            return payload != null;
        }

        static Verdict refused(String code) {
            return new Verdict(null, code);
        }
    }

    /**
     * Verifies {@code key} against {@code publicKeyB64}. Never throws: every hostile input is a
     * refusal. Signature first, payload second, so the fields of a forged payload are never read.
     * {@code nowMillis} gates only Pro's {@code exp}; a lifetime key is never time-gated.
     */
    public static Verdict verify(String key, String publicKeyB64, Set<String> revokedIds,
                                 String installSuffix, long nowMillis) {
        try {
            // A build key that cannot be parsed refuses every key, whatever its content.
            byte[] publicKey = Ed25519Keys.publicKeyFromSpki(publicKeyB64);
            if (publicKey == null) {
                return Verdict.refused(NOT_CONFIGURED);
            }
            String k = LicenseKeys.normalize(key);
            // The length cap bounds decode and parse work before anything else runs.
            if (k.length() > 256 || !k.startsWith(PREFIX)) {
                return Verdict.refused(MALFORMED);
            }
            // A limit of -1 keeps trailing empty segments, so "AW1.x." still splits into three
            // parts and the empty signature is refused.
            String[] parts = k.split("\\.", -1);
            if (parts.length != 3) {
                return Verdict.refused(MALFORMED);
            }
            byte[] payloadJson = decode(parts[1]);
            byte[] sig = decode(parts[2]);
            // An Ed25519 signature is always 64 bytes.
            if (payloadJson == null || sig == null || sig.length != 64) {
                return Verdict.refused(MALFORMED);
            }
            // Signed text is the prefix plus the *encoded* payload, not re-serialized JSON.
            byte[] signed = (PREFIX + parts[1]).getBytes(StandardCharsets.US_ASCII);
            if (!Ed25519Keys.verify(publicKey, signed, sig)) {
                return Verdict.refused(BAD_SIGNATURE);
            }
            Payload payload = parse(new String(payloadJson, StandardCharsets.UTF_8));
            if (payload == null) {
                return Verdict.refused(MALFORMED);
            }
            // Revocation is checked only after the signature holds, so only issued ids are looked
            // up.
            if (revokedIds != null && revokedIds.contains(payload.id)) {
                return Verdict.refused(REVOKED);
            }
            // A key without inst works on any install. A bound key is refused when installSuffix
            // is null.
            if (payload.install != null && !payload.install.equals(installSuffix)) {
                return Verdict.refused(OTHER_INSTALL);
            }
            if (payload.tier == Tier.PRO && payload.expiresAtMillis != null
                    && nowMillis >= payload.expiresAtMillis) {
                return Verdict.refused(EXPIRED);
            }
            return new Verdict(payload, null);
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            return Verdict.refused(MALFORMED);
        }
    }

    /** True when {@code id} is a value a {@link Payload} could have carried. */
    public static boolean isId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** Strict base64url without padding: the canonical spelling is the only accepted one. */
    private static byte[] decode(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            byte[] raw = Base64.getUrlDecoder().decode(s);
            // Re-encoding rejects padding and alternative spellings with non-zero trailing bits,
            // so each byte string has exactly one accepted form.
            String canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            return canonical.equals(s) ? raw : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses and range-checks the claims. A missing required claim or an out-of-range one is
     * refused outright; ids are never trimmed or coerced.
     */
    @SuppressWarnings("unchecked")
    private static Payload parse(String json) {
        Map<String, Object> obj = Json.parseObject(json);
        if (obj == null) {
            return null;
        }
        Long v = Json.integer(obj, "v");
        // Only version 1 is accepted. A missing or non-integer v is refused.
        if (v == null || v != VERSION) {
            return null;
        }
        String id = Json.str(obj, "id");
        if (id == null || !ID.matcher(id).matches()) {
            return null;
        }
        String tier = Json.str(obj, "tier");
        // Tier names are case-sensitive. Any other value, including "free", is refused.
        Tier t = "pro".equals(tier) ? Tier.PRO : "pro_lifetime".equals(tier) ? Tier.PRO_LIFETIME : null;
        if (t == null) {
            return null;
        }
        String licensee = null;
        // "to" is optional, but a present one must be a string of at most 64 characters. JSON null
        // is refused.
        if (obj.containsKey("to")) {
            licensee = Json.str(obj, "to");
            if (licensee == null || licensee.length() > MAX_LICENSEE) {
                return null;
            }
        }
        String install = null;
        if (obj.containsKey("inst")) {
            install = Json.str(obj, "inst");
            if (install == null || !INSTALL.matcher(install).matches()) {
                return null;
            }
        }
        Long iat = Json.integer(obj, "iat");
        // iat is required. The upper bound keeps the later * 1000 far from overflow:
        // 253402300799000 fits easily in a long.
        if (iat == null || iat < 0 || iat > MAX_EPOCH_SECOND) {
            return null;
        }
        Long exp = null;
        if (obj.containsKey("exp")) {
            Long raw = Json.integer(obj, "exp");
            if (raw == null || raw < 0 || raw > MAX_EPOCH_SECOND) {
                return null;
            }
            exp = raw * 1000L;
        }
        // A lifetime key never expires: an exp on one is read as absent.
        if (t == Tier.PRO_LIFETIME) {
            exp = null;
        }
        return new Payload(id, t, licensee, install, iat * 1000L, exp);
    }
}
