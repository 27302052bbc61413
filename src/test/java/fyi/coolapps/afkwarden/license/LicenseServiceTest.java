/*
 * These tests build a LicenseService with the real PolarProvider and SignedProvider, a transport
 * that counts each request and then fails, a fixed clock of 1000, and a single-thread worker. The
 * tier-change, config-write and log callbacks are recorded in lists. Each test calls start,
 * configReloaded, activate or deactivate, waits for the worker, then checks the state string, the
 * log, the config writes and whether license.json exists.
 */
package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import fyi.coolapps.afkwarden.BuildInfo;
import fyi.coolapps.afkwarden.util.Http;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's refused and unknown paths; no provider here grants a tier. */
class LicenseServiceTest {

    /**
     * Two different store-shaped keys, so tests can tell a changed key from the same one.
     */
    static final String KEY = "AWPRO-0f0e0d0c-0b0a-4908-8706-050403020100";
    static final String OTHER_KEY = "AWPRO-00000000-1111-4222-8333-444444444444";

    @TempDir
    Path dir;

    /**
     * Runs the service's checks. drain waits for it, and it is shut down after each test.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Synchronized because the worker thread adds to these lists while the test thread reads them.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final List<String> written = Collections.synchronizedList(new ArrayList<>());
    final List<String> tierChanges = Collections.synchronizedList(new ArrayList<>());
    final AtomicInteger calls = new AtomicInteger();

    @AfterEach
    void stopWorker() {
        worker.shutdownNow();
    }

    /** The real providers: the store unconfigured, or with made-up ids behind a failing network. */
    LicenseService service(boolean storeConfigured) {
        // Empty ids leave the store unconfigured. Made-up ids make the provider try the network.
        String id = storeConfigured ? "made-up" : "";
        BuildInfo build = new BuildInfo("1", id, id, "", "", Collections.<String>emptySet(), "", "");
        Http.Transport offline = (method, url, headers, body) -> {
            // Each request is counted before it fails, so tests can assert how often the network
            // was tried.
            calls.incrementAndGet();
            throw new Http.Failure("offline", null);
        };
        InstallIdentity identity = InstallIdentity.load(dir);
        Logger logger = Logger.getAnonymousLogger();
        // The filter sees every record first; it keeps the text and lets nothing through to print.
        logger.setFilter(r -> !log.add(r.getMessage()));
        // Runnable::run makes everything given to that executor run on the calling thread. Tier
        // changes are recorded as old>new, and written collects each key the service writes to the
        // config.
        return new LicenseService(new PolarProvider(build, offline, "test"),
                new SignedProvider(build, identity::installSuffix, () -> 1_000L), worker, Runnable::run,
                () -> 1_000L, dir.resolve("license.json"), identity, logger,
                (a, b) -> tierChanges.add(a + ">" + b), written::add);
    }

    void drain() throws Exception {
        // The single-thread worker runs tasks in order, so once this empty task finishes, the work
        // queued before it has run.
        worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    static void assertState(LicenseService s, String expected) {
        LicenseState st = s.state();
        // The format is tier, status, reason, masked key and whether the key came from the
        // environment. A null reason prints null, and an empty mask leaves two spaces.
        assertEquals(expected, st.tier + " " + st.status + " " + st.reasonCode + " " + st.keyMasked + " " + st.fromEnvironment);
    }

    /** No tier change was reported, and no raw key reached the log. */
    void assertQuiet(String... keys) {
        assertTrue(tierChanges.isEmpty());
        for (String line : log) for (String k : keys) assertFalse(line.contains(k), line);
    }

    @Test
    void refusedKeysStayFree() throws Exception {
        // An empty JSON object in the cache is not trusted.
        Files.write(dir.resolve("license.json"), "{}".getBytes());
        LicenseService s = service(false);
        // The first argument is the config key and the second the environment key. The environment
        // key is trimmed and wins, so the state shows its mask and true.
        s.start(OTHER_KEY, " " + KEY + " ");
        drain();
        assertState(s, "FREE INVALID not-configured " + LicenseKeys.mask(KEY) + " true");
        assertTrue(log.stream().anyMatch(l -> l.contains("license.json is not trusted")));
        assertTrue(log.stream().anyMatch(l -> l.contains(LicenseKeys.mask(KEY) + " (from AW_LICENSE_KEY) was refused")));
        // The refusal dropped the cache; an unconfigured store is not called.
        assertFalse(Files.exists(dir.resolve("license.json")));
        assertEquals(0, calls.get());
        // The environment's key wins over any config key.
        s.configReloaded("");
        assertState(s, "FREE INVALID not-configured " + LicenseKeys.mask(KEY) + " true");

        s = service(false);
        // A signed-shaped key with no signing key is refused, and its mask shows nothing.
        s.start("AW1.x.y", "");
        drain();
        assertState(s, "FREE INVALID signed-not-configured **** false");
        s.configReloaded("hello-no-key");
        // Text of no known shape is refused as bad-format, and its mask keeps the last four
        // characters, -key.
        assertState(s, "FREE INVALID bad-format ****-****-****--key false");
        s.configReloaded("");
        // An empty key returns the service to NONE with no reason and no mask.
        assertState(s, "FREE NONE null  false");
        // Refused keys are never written to the config.
        assertTrue(written.isEmpty());
        assertQuiet(KEY, OTHER_KEY, "hello-no-key");
    }

    @Test
    void noAnswerWithoutValidHistoryIsUnknownAndFree() throws Exception {
        LicenseService s = service(true);
        // There is no environment key, so the config key is used.
        s.start(KEY, null);
        drain();
        // A failed request with no valid history gives UNKNOWN with reason network-error, and the
        // tier stays Free.
        assertState(s, "FREE UNKNOWN network-error " + LicenseKeys.mask(KEY) + " false");
        // Nothing worth keeping: no activation, no valid check.
        assertFalse(Files.exists(dir.resolve("license.json")));
        assertEquals(1, calls.get());
        // The same key is not checked again; a changed one is.
        s.configReloaded(" " + KEY);
        drain();
        assertEquals(1, calls.get());
        s.configReloaded(OTHER_KEY);
        drain();
        assertEquals(2, calls.get());
        assertQuiet(KEY, OTHER_KEY);
    }

    @Test
    void refusedActivationChangesNothingAndDeactivateClearsKeyAndCache() throws Exception {
        LicenseService s = service(false);
        s.start(KEY, null);
        List<String> codes = Collections.synchronizedList(new ArrayList<>());
        // The three activations run on the worker. Their callback order is not fixed, so the codes
        // are sorted before comparing.
        for (String k : new String[] {OTHER_KEY, "AW1.x.y", "hello"}) s.activate(k, a -> codes.add(a.ok + " " + a.reasonCode));
        drain();
        Collections.sort(codes);
        assertEquals(Arrays.asList("false bad-format", "false not-configured", "false signed-not-configured"), codes);
        assertTrue(written.isEmpty());
        // The refused activations leave the state on the key given at start.
        assertState(s, "FREE INVALID not-configured " + LicenseKeys.mask(KEY) + " false");
        assertQuiet(KEY, OTHER_KEY, "AW1.x.y");

        // A planted cache file shows that deactivate removes it.
        Files.write(dir.resolve("license.json"), "{}".getBytes());
        AtomicReference<String> text = new AtomicReference<>("not called");
        s.deactivate(text::set);
        drain();
        // The callback was called, and with null.
        assertNull(text.get());
        // A single empty key was written, which clears the key in the config.
        assertEquals(Collections.singletonList(""), written);
        assertFalse(Files.exists(dir.resolve("license.json")));
        assertState(s, "FREE NONE null  false");
    }
}
