package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.BuildInfo;

import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Offline signed keys as a LicenseProvider. Verification is local: there is no activation to make,
 * so activate and validate are the same check and deactivate has nothing to release.
 */
public final class SignedProvider implements LicenseProvider {
    public static final String ID = "signed";

    private final String publicKey;
    private final Set<String> revokedIds;
    private final Supplier<String> installSuffix;
    private final LongSupplier clock;

    /** Takes the public key and revoked ids from the build; {@code clock} supplies epoch milliseconds. */
    public SignedProvider(BuildInfo build, Supplier<String> installSuffix,
                          LongSupplier clock) {
        // The public key and revoked ids are read once, at construction.
        this(build.signedLicensePublicKey, build.revokedLicenseIds, installSuffix, clock);
    }

    SignedProvider(String publicKey, Set<String> revokedIds,
                   Supplier<String> installSuffix,
                   LongSupplier clock) {
        this.publicKey = publicKey;
        this.revokedIds = revokedIds;
        // The suppliers are read on every verification, so a changed install suffix or clock
        // applies from the next call.
        this.installSuffix = installSuffix;
        this.clock = clock;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Answer activate(String key, String label) {
        return verify(key);
    }

    @Override
    public Answer validate(String key, String activationId) {
        // activationId is ignored and the whole key is re-verified, so revocation, install binding
        // and expiry apply on every validation.
        return verify(key);
    }

    /** There is nothing on the wire to release. */
    @Override
    public String deactivate(String key, String activationId) {
        return null;
    }

    /** The verified payload, or null when the key is refused. */
    public SignedKey.Payload payload(String key) {
        SignedKey.Verdict v = SignedKey.verify(key, publicKey, revokedIds,
                installSuffix.get(), clock.getAsLong());
        // The refusal reason is dropped here. Use validate to learn why a key was refused.
        return v.payload;
    }

    private Answer verify(String key) {
        try {
            SignedKey.Verdict v = SignedKey.verify(key, publicKey, revokedIds,
                    installSuffix.get(), clock.getAsLong());
            if (!v.accepted()) {
                return Answer.refused(v.refusal, null);
            }
            // The payload id serves as the activation id, which is what LicenseState.signedKeyId
            // returns.
            return Answer.valid(v.payload.id, v.payload.tier, v.payload.expiresAtMillis);
        } catch (RuntimeException | LinkageError e) {
            return Answer.refused(SignedKey.MALFORMED, null);
        }
    }
}
