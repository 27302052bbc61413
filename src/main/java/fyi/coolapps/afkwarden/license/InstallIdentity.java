package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.util.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

/** What this installation knows about itself: a random id, a random secret key, and a random id for telemetry.
 * Stored in a plain properties file in the data folder. */
public final class InstallIdentity {

    public static final String FILE_NAME = "install.properties";

    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Pattern SECRET  = Pattern.compile("[0-9a-f]{64}");

    private final Path       file;
    private final Properties props = new Properties();

    private InstallIdentity(Path file) { this.file = file; }

    /** Loads the identity out of {@code dataFolder}, generating and writing out any part of it that is missing or malformed. */
    public static InstallIdentity load(Path dataFolder) {
        InstallIdentity id = new InstallIdentity(dataFolder.resolve(FILE_NAME));
        id.read();
        boolean changed = id.ensure("install-id", UUID_TEXT, UUID.randomUUID().toString());
        changed        |= id.ensure("secret",     SECRET, Hashing.hex(Hashing.randomBytes(32)));
        changed        |= id.ensure("telemetry-id", UUID_TEXT, UUID.randomUUID().toString());
        if (changed) id.save();
        return id;
    }

    private synchronized void read() {
        if (!Files.isRegularFile(file)) return;
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
            props.clear();
        }
    }

    /** @return true if {@code name} had to be generated fresh */
    private synchronized boolean ensure(String name, java.util.regex.Pattern format, String fresh) {
        String v = props.getProperty(name);
        if (v != null && format.matcher(v.trim()).matches()) return false;
        props.setProperty(name, fresh);
        return true;
    }

    private synchronized void save() {
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "AFK Warden - identifies this installation. Do not edit or share this file.");
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Cannot write the data folder: keep this run's identity in memory, and make a new one next start.
        }
    }

    /** This installation's stable random id. */
    public synchronized String installId() { return props.getProperty("install-id").trim(); }

    /** The suffix of the label: the first 12 hex digits of sha256 of the install-id. */
    public String installSuffix() { return Hashing.sha256Hex(installId()).substring(0, 12); }

    /** The label of this installation: afkwarden@&lt;suffix&gt;. */
    public String label() { return "afkwarden@" + installSuffix(); }

    /** The secret, as the 32 raw bytes of its stored hex. */
    public synchronized byte[] secret() { return Hashing.unhex(props.getProperty("secret").trim()); }

    /** The random id for telemetry. */
    public synchronized String telemetryId() { return props.getProperty("telemetry-id").trim(); }

    /** Whether the telemetry notice has ever been shown on this installation. */
    public synchronized boolean telemetryNoticeShown() { return "true".equals(props.getProperty("telemetry-notice")); }

    /** Marks the telemetry notice as shown, and saves the file. */
    public synchronized void markTelemetryNoticeShown() {
        props.setProperty("telemetry-notice", "true");
        save();
    }
}
