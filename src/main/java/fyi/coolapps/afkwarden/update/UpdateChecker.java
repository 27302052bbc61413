package fyi.coolapps.afkwarden.update;

import fyi.coolapps.afkwarden.util.Hashing;
import fyi.coolapps.afkwarden.util.Http;
import fyi.coolapps.afkwarden.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Once a day asks Modrinth's API for the project's versions. The newest release above the running
 * version is passed on once and remembered for staff who join; with download on, its jar goes to
 * the server's update folder, but only when its SHA-512 matches the one in the API's answer.
 */
public final class UpdateChecker {

    static final long FIRST_DELAY_MILLIS = 5_000L;
    static final long PERIOD_MILLIS = 24L * 60 * 60 * 1000;
    static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    static final int READ_TIMEOUT_MILLIS = 30_000;
    /* Far above any plugin jar; a larger answer is refused instead of filling the heap. */
    static final int MAX_JAR_BYTES = 64 * 1024 * 1024;

    /** Fetches the bytes at a URL. */
    public interface Fetcher {
        byte[] fetch(String url) throws IOException;
    }

    /** A published release: its version number and the URL of its jar. */
    public static final class Release {
        public final String version;
        public final String url;
        /* Hex SHA-512 of the jar from the API's answer; null when the answer has none. */
        final String sha512;

        Release(String version, String url, String sha512) {
            this.version = version;
            this.url = url;
            this.sha512 = sha512;
        }
    }

    private final ScheduledExecutorService worker;
    private final Http.Transport http;
    private final String versionsUrl;
    private final String currentVersion;
    private final String userAgent;
    private final Consumer<Release> onNewer;
    private final Logger logger;

    /* Guarded by this. */
    private ScheduledFuture<?> task;
    private boolean download;
    private Fetcher fetch;
    private File target;
    /* Worker thread only: the version already written to the update folder in this run. */
    private String downloaded;
    private volatile Release newer;

    public UpdateChecker(
            ScheduledExecutorService worker,
            Http.Transport http,
            String apiBase,
            String project,
            String currentVersion,
            String userAgent,
            Consumer<Release> onNewer,
            Logger logger) {
        this.worker = worker;
        this.http = http;
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        this.versionsUrl = base + "/v2/project/" + project + "/version";
        this.currentVersion = currentVersion;
        this.userAgent = userAgent;
        this.onNewer = onNewer;
        this.logger = logger;
    }

    /** Called on start and on every reload; takes effect at the next check. */
    public synchronized void setDownload(boolean download, Fetcher fetch, File target) {
        this.download = download;
        this.fetch = fetch;
        this.target = target;
    }

    /** Called on start and on every reload; only a change of state schedules or cancels. */
    public synchronized void setEnabled(boolean enabled) {
        if (enabled == (task != null)) {
            return;
        }
        if (enabled) {
            task = worker.scheduleAtFixedRate(this::check, FIRST_DELAY_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            stop();
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /** The newer release found in this run, or null. */
    public Release newer() {
        return newer;
    }

    /** The live fetch of a file's bytes, with time-outs. */
    public static byte[] fetchLive(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            c.setReadTimeout(READ_TIMEOUT_MILLIS);
            int status = c.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > MAX_JAR_BYTES) {
                        throw new IOException("larger than " + MAX_JAR_BYTES + " bytes");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /* Runs on the worker; every failure ends here, since an exception would end the schedule. */
    void check() {
        Release best;
        try {
            Http.Response r = http.send("GET", versionsUrl, Http.jsonHeaders(userAgent), null);
            Object versions = r.status == 200 ? Json.parse(r.body) : null;
            if (!(versions instanceof List)) {
                logger.info("Update check failed (" + (r.status == 200 ? "unreadable answer" : "HTTP " + r.status)
                        + "); next try in 24 hours.");
                return;
            }
            best = newest((List<?>) versions);
        } catch (Http.Failure e) {
            logger.info("Update check failed (" + e.getMessage() + "); next try in 24 hours.");
            return;
        }
        if (best == null || compareVersions(best.version, currentVersion) <= 0) {
            return;
        }
        Release known = newer;
        if (known == null || compareVersions(best.version, known.version) > 0) {
            newer = best;
            onNewer.accept(best);
        }
        boolean on;
        Fetcher f;
        File file;
        synchronized (this) {
            on = download;
            f = fetch;
            file = target;
        }
        if (on && f != null && file != null && !best.version.equals(downloaded)) {
            if (download(best, f, file)) {
                downloaded = best.version;
            }
        }
    }

    /* The release with the highest version number; betas and alphas are skipped. */
    @SuppressWarnings("unchecked")
    static Release newest(List<?> versions) {
        Release best = null;
        for (Object v : versions) {
            Map<String, Object> o = v instanceof Map ? (Map<String, Object>) v : null;
            String number = Json.str(o, "version_number");
            if (number == null || !"release".equals(Json.str(o, "version_type"))) {
                continue;
            }
            Map<String, Object> file = primaryFile(o.get("files"));
            String url = Json.str(file, "url");
            if (url != null && (best == null || compareVersions(number, best.version) > 0)) {
                best = new Release(number, url, Json.str(Json.obj(file, "hashes"), "sha512"));
            }
        }
        return best;
    }

    /* The file marked primary, else the first one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> primaryFile(Object files) {
        if (!(files instanceof List) || ((List<?>) files).isEmpty()) {
            return null;
        }
        for (Object f : (List<?>) files) {
            if (f instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) f).get("primary"))) {
                return (Map<String, Object>) f;
            }
        }
        Object first = ((List<?>) files).get(0);
        return first instanceof Map ? (Map<String, Object>) first : null;
    }

    /* True when the jar was fetched, matched its hash and was written. */
    private boolean download(Release release, Fetcher f, File file) {
        byte[] bytes;
        try {
            bytes = f.fetch(release.url);
        } catch (IOException | RuntimeException e) {
            logger.info("AFK Warden " + release.version + " could not be downloaded (" + e.getClass().getSimpleName()
                    + "); next try in 24 hours.");
            return false;
        }
        if (release.sha512 == null || !release.sha512.equalsIgnoreCase(sha512Hex(bytes))) {
            logger.warning("AFK Warden " + release.version + " was not saved: the downloaded file does not match"
                    + " the SHA-512 Modrinth gives for it. Next try in 24 hours.");
            return false;
        }
        Path dest = file.toPath();
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try {
            Files.createDirectories(dest.getParent());
            // Written beside the target and moved over it, so the server never finds half a jar.
            Files.write(part, bytes);
            Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(part);
            } catch (IOException ignored) {
                /* Best effort; the server ignores a .part file. */
            }
            logger.info("AFK Warden " + release.version + " could not be written to " + file + " ("
                    + e.getClass().getSimpleName() + "); next try in 24 hours.");
            return false;
        }
        logger.info("AFK Warden " + release.version + " was downloaded to " + file
                + "; the server puts it in place at its next restart.");
        return true;
    }

    private static String sha512Hex(byte[] bytes) {
        try {
            return Hashing.hex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares version numbers part by part as numbers, so 1.10.0 is above 1.9.2. A leading "v",
     * letters after a part's digits and anything from the first "-" or "+" on are left out of the
     * parts; of two equal numbers, one with a "-" suffix (1.2.0-beta, 1.2.0-SNAPSHOT) is the lower.
     */
    static int compareVersions(String a, String b) {
        String x = a.trim().replaceFirst("^[vV]", "");
        String y = b.trim().replaceFirst("^[vV]", "");
        String[] xs = x.substring(0, suffixAt(x)).split("\\.");
        String[] ys = y.substring(0, suffixAt(y)).split("\\.");
        for (int i = 0; i < Math.max(xs.length, ys.length); i++) {
            String p = i < xs.length ? digits(xs[i]) : "";
            String q = i < ys.length ? digits(ys[i]) : "";
            // Same length of digits without leading zeros: the text order is the number order, and
            // no part is too long for a number type.
            int c = p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareTo(q);
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        return Boolean.compare(!x.startsWith("-", suffixAt(x)), !y.startsWith("-", suffixAt(y)));
    }

    private static int suffixAt(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '-' || s.charAt(i) == '+') {
                return i;
            }
        }
        return s.length();
    }

    /* The leading digits of a part without leading zeros; "" (no digits) counts as 0. */
    private static String digits(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        return part.substring(0, end).replaceFirst("^0+", "");
    }
}
