package fyi.coolapps.afkwarden;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Values baked into the jar at build time, read back from
 * {@code build-info.properties} and {@code license.properties} on the classpath.
 * Missing values become empty strings.
 */
public final class BuildInfo {
    public final String version;

    /** Polar organization id. */
    public final String polarOrganizationId;

    /** Polar benefit id of the subscription. */
    public final String polarSubscriptionBenefitId;

    /** Polar benefit id of the lifetime purchase. */
    public final String polarLifetimeBenefitId;

    /** Public key for checking signed licenses. */
    public final String signedLicensePublicKey;

    /** License ids that are treated as revoked. */
    public final Set<String> revokedLicenseIds;

    /** Where telemetry is sent; empty when not set. */
    public final String telemetryUrl;

    /** The Modrinth project slug the update check looks up. */
    public final String modrinthProject;

    public BuildInfo(
            final String version,
            final String polarOrganizationId,
            final String polarSubscriptionBenefitId,
            final String polarLifetimeBenefitId,
            final String signedLicensePublicKey,
            final Set<String> revokedLicenseIds,
            final String telemetryUrl,
            final String modrinthProject) {
        // Every string is trimmed and null becomes "", so callers test isEmpty() and never null.
        this.version = clean(version);
        this.polarOrganizationId = clean(polarOrganizationId);
        this.polarSubscriptionBenefitId = clean(polarSubscriptionBenefitId);
        this.polarLifetimeBenefitId = clean(polarLifetimeBenefitId);
        this.signedLicensePublicKey = clean(signedLicensePublicKey);
        // The set is copied, so later changes to the caller's set do not show here. A null
        // argument throws NullPointerException; load always passes a set from ids().
        this.revokedLicenseIds = Collections.unmodifiableSet(new LinkedHashSet<>(revokedLicenseIds));
        this.telemetryUrl = clean(telemetryUrl);
        this.modrinthProject = clean(modrinthProject);
    }

    /** Whether the Polar organization and at least one benefit id are set. */
    public boolean polarConfigured() {
        // The organization id alone is not enough; at least one of the two benefit ids must also
        // be present.
        return !polarOrganizationId.isEmpty()
                && (!polarSubscriptionBenefitId.isEmpty() || !polarLifetimeBenefitId.isEmpty());
    }

    public static BuildInfo load(final ClassLoader loader) {
        Properties p = read(loader, "build-info.properties");
        // The Polar ids come from their own file.
        Properties store = read(loader, "license.properties");
        return new BuildInfo(
                p.getProperty("version", "?"),
                store.getProperty("polar.organization-id"),
                store.getProperty("polar.subscription-benefit-id"),
                store.getProperty("polar.lifetime-benefit-id"),
                p.getProperty("signedLicensePublicKey"),
                ids(p.getProperty("revokedLicenseIds")),
                p.getProperty("telemetryUrl"),
                p.getProperty("modrinthProject", "afkwarden"));
    }

    private static Properties read(final ClassLoader loader, final String name) {
        Properties p = new Properties();
        // getResourceAsStream returns null for an absent resource, which leaves the Properties
        // empty.
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in != null) {
                // Read through a UTF-8 reader, because Properties.load on a raw stream assumes
                // ISO-8859-1.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // falls through to empties, never fatal
        }
        return p;
    }

    /** Splits a comma-, semicolon-, whitespace- or quote-separated id list into a set, dropping blanks. */
    static Set<String> ids(final String list) {
        Set<String> out = new LinkedHashSet<>();
        if (list != null) {
            // A leading separator yields an empty first element, which the check below drops. For
            // example, ",a; b 'c'" gives [a, b, c].
            for (String id : list.split("[,;\\s\"']+")) {
                if (!id.isEmpty()) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    private static String clean(final String s) {
        return s == null ? "" : s.trim();
    }
}
