package fyi.coolapps.afkwarden.license;

/** A backend to check a license key against. */
public interface LicenseProvider {

    /** The id of this provider. */
    String id();

    /** Activates a key and returns what it brings. */
    Answer activate(String key, String activationId);

    /** Checks a key and its activation. */
    Answer validate(String key, String activationId);

    /** Frees an activation, and returns the text to show the caller. */
    String deactivate(String key, String activationId);
}
