/*
 * Keeps the last license answer on disk as one JSON object: a version, the entry's fields, and an
 * HMAC-SHA256 over those fields keyed by the install secret. write builds the object, computes the
 * MAC from the Entry and replaces the file through a temp file. read parses the file, rebuilds an
 * Entry, recomputes the MAC and compares the two in constant time. A file that is too large, has
 * the wrong version, an unknown status or tier, a bad MAC or a last-valid time too far ahead gives
 * null, never an exception.
 */
package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.util.Hashing;
import fyi.coolapps.afkwarden.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The last server answer about the license, kept in a plain file with a MAC over its content.
 * The file does not carry the key itself, only its hash. */
public final class LicenseCache {

    /**
     * read rejects any file whose "v" differs, so changing this discards every stored entry.
     */
    static final int VERSION = 1;

    /** How far in the future a stored last-valid time may lie before the entry is not believed. */
    static final long FUTURE_TOLERANCE_MILLIS = 5L * 60_000;

    private LicenseCache() { }

    /** One stored answer. MAC-checked as a whole before it is believed. */
    public static final class Entry {

        public final String provider;
        public final String keyHash;
        public final String activationId;
        public final Tier tier;
        public final LicenseState.Status status;
        public final Long lastChecked;
        public final Long lastValid;
        public final Long expiresAt;

        public Entry(String provider, String keyHash, String activationId, Tier tier, LicenseState.Status status,
                     Long lastChecked, Long lastValid, Long expiresAt) {
            // Null provider and keyHash become empty text, tier FREE and status NONE, so mac()
            // always has these to join; the nullable fields are turned into empty text by nz
            // there.
            this.provider     = provider       == null ? "" : provider;
            this.keyHash      = keyHash        == null ? "" : keyHash;
            this.activationId = activationId;
            this.tier         = tier           == null ? Tier.FREE : tier;
            this.status       = status         == null ? LicenseState.Status.NONE : status;
            this.lastChecked  = lastChecked;
            this.lastValid    = lastValid;
            this.expiresAt    = expiresAt;
        }
    }

    /** Reads the entry out of {@code file}, or returns null when there is none, it cannot be read, or its MAC does not check out. */
    public static Entry read(Path file, byte[] secret, long now) {
        try {
            if (file == null || !Files.isRegularFile(file)) return null;
            // Files over 64 KiB are refused before their bytes are read into memory.
            if (Files.size(file) > 64 * 1024) return null;
            Map<String, Object> o = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (o == null) return null;
            Long v = Json.integer(o, "v");
            if (v == null || v != VERSION) return null;
            LicenseState.Status status = status(Json.str(o, "status"));
            Tier tier = Tier.ofId(Json.str(o, "tier"));
            // An unknown status or tier makes the whole entry unreadable instead of falling back
            // to a default.
            if (status == null || tier == null) return null;
            Entry e = new Entry(
                Json.str(o, "provider"), Json.str(o, "key_hash"), Json.str(o, "activation_id"),
                tier, status,
                Json.integer(o, "last_checked"), Json.integer(o, "last_valid"), Json.integer(o, "expires_at")
            );
            String mac = Json.str(o, "mac");
            // With no secret, no entry is believed, however well its fields parse.
            if (mac == null || secret == null) return null;
            byte[] given;
            try { given = Hashing.unhex(mac); } catch (IllegalArgumentException ignored) { return null; }
            // The MAC is recomputed from the parsed Entry after its null defaults, so any change
            // to a stored field fails here.
            if (!Hashing.constantTimeEquals(given, mac(secret, e))) return null;

            // Example: with now = 1,000,000 and a tolerance of 300,000, lastValid 1,300,000 is
            // kept and 1,300,001 gives null.
            if (e.lastValid != null && e.lastValid > now + FUTURE_TOLERANCE_MILLIS) return null;
            return e;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Writes the entry out, over the old one, through a temp file and a move. */
    public static void write(Path file, Entry e, byte[] secret) throws IOException {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("v",             VERSION);
        o.put("provider",      e.provider);
        o.put("key_hash",      e.keyHash);
        o.put("activation_id", e.activationId);
        o.put("tier",          e.tier.id());
        o.put("status",        e.status.name().toLowerCase(Locale.ROOT));
        o.put("last_checked",  e.lastChecked);
        o.put("last_valid",    e.lastValid);
        o.put("expires_at",    e.expiresAt);
        // The MAC covers the same Entry fields that read rebuilds, in the order mac() joins them.
        o.put("mac",           Hashing.hex(mac(secret, e)));

        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        // The content is written to a sibling temp file first and only then moved over the old
        // file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, (Json.write(o) + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void delete(Path file) {
        // A missing file and a failed delete are both ignored.
        try { if (file != null) Files.deleteIfExists(file); } catch (IOException ignored) { }
    }

    private static byte[] mac(byte[] secret, Entry e) {
        // Fields are joined by "|" in a fixed order, and null values become empty text, so a null
        // activationId and an empty one give the same MAC.
        String data = String.join("|",
            e.provider, e.keyHash, nz(e.activationId), e.tier.id(), e.status.name().toLowerCase(Locale.ROOT),
            nz(e.lastChecked), nz(e.lastValid), nz(e.expiresAt)
        );
        return Hashing.hmacSha256(secret, data.getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(Object o) { return o == null ? "" : o.toString(); }

    private static LicenseState.Status status(String id) {
        if (id == null) return null;
        // Matching ignores case, so "VALID" and "valid" map to the same status; write always
        // stores the name in lowercase.
        for (LicenseState.Status s : LicenseState.Status.values()) if (s.name().equalsIgnoreCase(id)) return s;
        return null;
    }
}
