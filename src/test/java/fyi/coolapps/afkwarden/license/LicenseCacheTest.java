/*
 * These tests write license cache entries with a random secret and read them back.
 * LicenseCache.read must return null when the file was changed by hand, was written with another
 * secret, has another format version, or has a lastValid too far ahead of now. The fixed NOW is
 * passed as the current time, so results do not depend on the clock.
 */
package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import fyi.coolapps.afkwarden.util.Hashing;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only Free entries are written here; what is checked is that changed or foreign files are not believed. */
class LicenseCacheTest {

    /**
     * Used both for the entry times and as now when reading.
     */
    static final long NOW = 1_700_000_000_000L;

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test method by default, so every test has its own
     * secret.
     */
    final byte[] secret = Hashing.randomBytes(32);

    Path write(LicenseCache.Entry e) throws Exception {
        // Always the same file, so each write replaces the previous one.
        Path file = dir.resolve("license.json");
        LicenseCache.write(file, e, secret);
        return file;
    }

    static LicenseCache.Entry refused(Long lastValid) {
        // Fields in order: provider, key hash, activation id, tier, status, lastChecked,
        // lastValid, expiresAt.
        return new LicenseCache.Entry("polar", LicenseKeys.hash("k"), null, Tier.FREE, LicenseState.Status.INVALID,
                NOW - 5, lastValid, null);
    }

    /** Replaces the first match of {@code regex} in the file. */
    void edit(Path file, String regex, String to) throws Exception {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        String edited = text.replaceFirst(regex, to);
        // Fails the test if the regex matched nothing, so an unedited file can never pass as
        // edited.
        assertNotEquals(text, edited);
        Files.write(file, edited.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void refusedEntryRoundTrips() throws Exception {
        // Every field survives the round trip, including the nulls.
        LicenseCache.Entry e = LicenseCache.read(write(refused(NOW - 10)), secret, NOW);
        assertEquals("polar " + LicenseKeys.hash("k") + " null FREE INVALID " + (NOW - 5) + " " + (NOW - 10) + " null",
                e.provider + " " + e.keyHash + " " + e.activationId + " " + e.tier + " " + e.status + " "
                        + e.lastChecked + " " + e.lastValid + " " + e.expiresAt);
        // Another installation's secret believes nothing.
        assertNull(LicenseCache.read(dir.resolve("license.json"), Hashing.randomBytes(32), NOW));
    }

    @Test
    void editedFilesAreNotBelieved() throws Exception {
        Path file = write(refused(null));
        // The status is stored in lower case. Changing it without a new MAC must be refused.
        edit(file, "\"invalid\"", "\"unknown\"");
        assertNull(LicenseCache.read(file, secret, NOW));

        file = write(refused(null));
        // A MAC swapped for another well-formed hex string is refused.
        edit(file, "\"mac\":\"\\w+\"", "\"mac\":\"" + Hashing.hex(new byte[32]) + "\"");
        assertNull(LicenseCache.read(file, secret, NOW));

        file = write(refused(null));
        // A changed format version is refused.
        edit(file, "\"v\":1", "\"v\":2");
        assertNull(LicenseCache.read(file, secret, NOW));
    }

    @Test
    void lastValidInTheFutureIsNotBelieved() throws Exception {
        // The tolerance is inclusive: lastValid exactly at now plus the tolerance is read, and one
        // millisecond more is not.
        long edge = NOW + LicenseCache.FUTURE_TOLERANCE_MILLIS;
        assertNotNull(LicenseCache.read(write(refused(edge)), secret, NOW));
        assertNull(LicenseCache.read(write(refused(edge + 1)), secret, NOW));
    }
}
