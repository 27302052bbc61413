/*
 * An immutable snapshot of one license: its tier, status, provider, masked key, timestamps and the
 * reason for its current state. The constructor fills defaults for the four core fields.
 * signedKeyId exposes the activation id only while a signed-provider license is valid.
 */
package fyi.coolapps.afkwarden.license;

public final class LicenseState {
    public enum Status { NONE, VALID, GRACE, INVALID, UNKNOWN }

    public final Tier tier;
    public final Status status;
    public final String provider;
    public final String keyMasked;
    public final Long expiresAt;
    public final String activationId;
    public final Long lastChecked;
    public final Long lastValid;
    public final Long graceUntil;
    public final String reasonCode;
    public final String reasonText;
    public final boolean fromEnvironment;

    public LicenseState(Tier tier, Status status, String provider, String keyMasked,
                        Long expiresAt, String activationId, Long lastChecked, Long lastValid,
                        Long graceUntil, String reasonCode, String reasonText, boolean fromEnvironment) {
        // A null tier, status, provider or masked key falls back to FREE, NONE, "none" or "".
        // Callers can read these four without null checks. The Long timestamps and both reason
        // fields stay null when unknown.
        this.tier = tier == null ? Tier.FREE : tier;
        this.status = status == null ? Status.NONE : status;
        this.provider = provider == null ? "none" : provider;
        this.keyMasked = keyMasked == null ? "" : keyMasked;
        this.expiresAt = expiresAt;
        this.activationId = activationId;
        this.lastChecked = lastChecked;
        this.lastValid = lastValid;
        this.graceUntil = graceUntil;
        this.reasonCode = reasonCode;
        this.reasonText = reasonText;
        this.fromEnvironment = fromEnvironment;
    }

    public static LicenseState none() {
        return new LicenseState(Tier.FREE, Status.NONE, "none", "", null, null, null, null, null, null, null, false);
    }

    /** Id of a valid signed-key license, else null. */
    public String signedKeyId() {
        // SignedProvider builds a valid answer with the payload id as its activation id. That id
        // is what comes back here for a signed license. Any other provider or status yields null.
        return SignedProvider.ID.equals(provider)
                && status == Status.VALID ? activationId : null;
    }
}
