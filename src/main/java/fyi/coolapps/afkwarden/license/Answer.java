package fyi.coolapps.afkwarden.license;

/** What a call to the license server found out about a key: what it brings, whether it brings anything at all, or whether the call could not tell. */
public final class Answer {

    /** Whether the key brings a license that still holds. */
    public final boolean ok;
    /** Whether the server gave a real answer; false only when nothing usable came back. */
    public final boolean definitive;
    /** The activation the plugin got when the key was switched on here; null when there is none, or when it is not known. */
    public final String activationId;
    /** What the key brings. FREE when it brings nothing that still holds. */
    public final Tier tier;
    /** When the license stops to hold on its own, or null when it does not say or does not stop. */
    public final Long expiresAtMillis;
    /** Why it did not hold, when it did not. */
    public final String reasonCode;
    /** The server's words for why it did not hold, when the server said. */
    public final String reasonText;
    /** Whether this is the server saying that this machine is not switched on for the key. */
    public final boolean activationMissing;

    /**
     * Private, so every instance comes from the four factories below. These keep the flags
     * consistent: ok implies definitive, and activationMissing is only ever set on a definitive
     * refusal.
     */
    private Answer(boolean ok, boolean definitive, String activationId, Tier tier, Long expiresAtMillis,
            String reasonCode, String reasonText, boolean activationMissing) {
        this.ok = ok;
        this.definitive = definitive;
        this.activationId = activationId;
        this.tier = tier;
        this.expiresAtMillis = expiresAtMillis;
        this.reasonCode = reasonCode;
        this.reasonText = reasonText;
        this.activationMissing = activationMissing;
    }

    /**
     * A valid answer never carries a reason, and activationMissing is always false.
     */
    public static Answer valid(String activationId, Tier tier, Long expiresAtMillis) {
        return new Answer(true, true, activationId, tier, expiresAtMillis, null, null, false);
    }

    /** The server answered, and the key does not hold here. */
    public static Answer refused(String code, String text) {
        // The tier is forced to FREE and any activation id is dropped.
        return new Answer(false, true, null, Tier.FREE, null, code, text, false);
    }

    /** The server says this machine has no activation for the key. */
    public static Answer activationMissing(String code, String text) {
        // Differs from refused only in the activationMissing flag, so callers can tell the two
        // apart.
        return new Answer(false, true, null, Tier.FREE, null, code, text, true);
    }

    /** Nothing came back, or what came back said nothing. Unknown is not refused. */
    public static Answer unknown(String code) {
        // definitive is false. That flag is what separates this from refused, so the FREE tier
        // here is no verdict on the key.
        return new Answer(false, false, null, Tier.FREE, null, code, null, false);
    }
}
