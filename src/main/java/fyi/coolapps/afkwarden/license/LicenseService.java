package fyi.coolapps.afkwarden.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Keeps the license key of this server checked: picks the key in force, asks its provider on the
 * worker, keeps the last answer in license.json and tells the plugin when the tier changes.
 *
 * The state is replaced as a whole in a volatile field, so readers on any thread see one
 * consistent snapshot without a lock. Every change is made under this object's lock; the calls to a
 * provider, which may go over the network, run on the worker outside it. Keys appear in log lines
 * and texts only masked.
 */
public final class LicenseService {

    /** How often the key in force is checked again while the plugin runs: once a day. */
    static final long CHECK_INTERVAL_MILLIS = 24L * 60 * 60_000;

    /**
     * How long the last valid edition holds, counted from the last valid check, while checks get
     * no answer: 7 days, so a week of a store outage or of a server without internet costs
     * nothing.
     */
    static final long GRACE_MILLIS = 7L * 24 * 60 * 60_000;

    /**
     * How often the worker looks whether a check is due, an expiry has passed or a grace period
     * has ended: every minute, so an edition ends within a minute of its time and not at the
     * next daily check.
     */
    static final long TICK_MILLIS = 60_000;

    /** The refusal of a text that is neither a signed token nor a store key. */
    public static final String BAD_FORMAT = "bad-format";
    /** Why the state is UNKNOWN before the first check of a key has answered. */
    static final String NOT_CHECKED = "not-checked-yet";
    /** Why the edition ended when its grace period ran out. */
    static final String GRACE_ENDED = "grace-ended";
    /** A provider that threw instead of answering. */
    static final String INTERNAL_ERROR = "internal-error";

    private final LicenseProvider polar;
    private final LicenseProvider signed;
    private final ScheduledExecutorService worker;
    private final Executor mainThread;
    private final LongSupplier clock;
    private final Path cacheFile;
    private final InstallIdentity identity;
    private final Logger logger;
    private final BiConsumer<Tier, Tier> onTierChange;
    private final Predicate<String> writeLicenseKey;

    private volatile LicenseState state = LicenseState.none();

    // The fields below are guarded by this.
    /** The key in force, normalized; empty for none. */
    private String key = "";
    private boolean fromEnvironment;
    /** The key of AW_LICENSE_KEY; it wins over config.yml until a command replaces or clears the key. */
    private String envKey = "";
    /** Counts the changes of the key, so the answer of a check started for an older key is dropped. */
    private long generation;
    private long nextCheck;
    private boolean starting;
    private boolean stopped;
    /** The tier the plugin knows of: what start left, then what onTierChange last reported. */
    private Tier known = Tier.FREE;
    private ScheduledFuture<?> ticks;

    public LicenseService(LicenseProvider polar, LicenseProvider signed, ScheduledExecutorService worker,
                          Executor mainThread, LongSupplier clock, Path cacheFile, InstallIdentity identity,
                          Logger logger, BiConsumer<Tier, Tier> onTierChange, Predicate<String> writeLicenseKey) {
        this.polar = polar;
        this.signed = signed;
        this.worker = worker;
        this.mainThread = mainThread;
        this.clock = clock;
        this.cacheFile = cacheFile;
        this.identity = identity;
        this.logger = logger;
        this.onTierChange = onTierChange;
        this.writeLicenseKey = writeLicenseKey;
    }

    /**
     * Takes the key in force, adopts the cached answer for it, and starts the checks on the
     * worker. The environment's key wins when it is not blank. A tier taken here is not reported
     * through onTierChange: the caller reads tier() once this returns.
     */
    public void start(String configKey, String envKey) {
        synchronized (this) {
            starting = true;
            stopped = false;
            this.envKey = LicenseKeys.normalize(envKey);
            use(this.envKey.isEmpty() ? LicenseKeys.normalize(configKey) : this.envKey, !this.envKey.isEmpty());
        }
        try {
            ScheduledFuture<?> t = worker.scheduleWithFixedDelay(
                    () -> guarded(this::tick), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
            synchronized (this) {
                ticks = t;
            }
            onWorker(this::check);
        } catch (RejectedExecutionException e) {
            logger.warning("The license checks could not be scheduled; the key is checked at the next start.");
        } finally {
            synchronized (this) {
                known = state.tier;
                starting = false;
            }
        }
    }

    public Tier tier() {
        return state.tier;
    }

    public LicenseState state() {
        return state;
    }

    public InstallIdentity identity() {
        return identity;
    }

    /** A key changed in config.yml is checked anew; the same key, or any key while the environment's wins, changes nothing. */
    public void configReloaded(String configKey) {
        synchronized (this) {
            String k = envKey.isEmpty() ? LicenseKeys.normalize(configKey) : envKey;
            if (stopped || k.equals(key)) return;
            use(k, !envKey.isEmpty());
        }
        onWorker(this::check);
    }

    public void stop() {
        ScheduledFuture<?> t;
        synchronized (this) {
            stopped = true;
            // Drops the answers of checks still under way.
            generation++;
            t = ticks;
            ticks = null;
        }
        if (t != null) t.cancel(false);
    }

    /**
     * Checks the key on the worker; `done` runs on the main thread with the provider's Answer (a
     * text that is neither a signed token nor a store key: Answer.refused("bad-format", null) at
     * once, still delivered through mainThread). Only an ok answer writes the key (writeLicenseKey)
     * and changes state/tier.
     */
    public void activate(String key, Consumer<Answer> done) {
        String k = LicenseKeys.normalize(key);
        LicenseProvider p = providerOf(k);
        if (p == null) {
            logger.info("License key " + LicenseKeys.mask(k) + " was not activated: it is not a license key (" + BAD_FORMAT + ").");
            Answer refused = Answer.refused(BAD_FORMAT, null);
            mainThread.execute(() -> guarded(() -> done.accept(refused)));
            return;
        }
        onWorker(() -> {
            String activationId;
            synchronized (this) {
                // The key already in force keeps its activation, so activating it again takes no new slot.
                activationId = k.equals(this.key) ? state.activationId : null;
            }
            Answer a = ask(p, k, activationId);
            mainThread.execute(() -> guarded(() -> activated(p, k, a, done)));
        });
    }

    /**
     * Frees the activation on the worker (provider.deactivate), writeLicenseKey(""), drops the
     * cache, Free; `done` runs on the main thread with the provider's text (null = released /
     * nothing to release).
     */
    public void deactivate(Consumer<String> done) {
        onWorker(() -> {
            String k;
            String activationId;
            synchronized (this) {
                k = key;
                activationId = state.activationId;
            }
            LicenseProvider p = providerOf(k);
            String text = null;
            if (p != null && activationId != null) {
                try {
                    text = LicenseKeys.scrub(p.deactivate(k, activationId), k);
                } catch (RuntimeException e) {
                    logger.warning("Freeing the license activation failed: " + e.getClass().getSimpleName());
                    text = INTERNAL_ERROR;
                }
            }
            String result = text;
            mainThread.execute(() -> guarded(() -> deactivated(k, result, done)));
        });
    }

    private void activated(LicenseProvider p, String k, Answer given, Consumer<Answer> done) {
        Answer a = scrubbed(given, k);
        if (a.ok) {
            // Written before the state changes; a failed write is reported by the writer and
            // leaves the key in force for this run only.
            writeLicenseKey.test(k);
            synchronized (this) {
                envKey = "";
                generation++;
                key = k;
                fromEnvironment = false;
                long now = clock.getAsLong();
                nextCheck = now + CHECK_INTERVAL_MILLIS;
                LicenseState before = state;
                LicenseState next = lapse(valid(p, a, now), now);
                set(next);
                store(next);
                report(before, next);
            }
        } else {
            logger.info("License key " + LicenseKeys.mask(k) + " was not activated (" + reason(a.reasonCode, a.reasonText)
                    + "); nothing changed.");
        }
        done.accept(a);
    }

    private void deactivated(String k, String text, Consumer<String> done) {
        writeLicenseKey.test("");
        synchronized (this) {
            envKey = "";
            generation++;
            key = "";
            fromEnvironment = false;
            LicenseCache.delete(cacheFile);
            set(LicenseState.none());
        }
        logger.info((k.isEmpty() ? "No license key set" : "License key " + LicenseKeys.mask(k) + " removed")
                + "; AFK Warden runs as Free."
                + (text == null ? "" : " Its activation could not be freed (" + text + ")."));
        done.accept(text);
    }

    /** Makes {@code k} the key in force and gives it the state it starts with. Holds the lock. */
    private void use(String k, boolean env) {
        generation++;
        key = k;
        fromEnvironment = env;
        long now = clock.getAsLong();
        nextCheck = now;
        LicenseProvider p = providerOf(k);
        if (k.isEmpty()) {
            set(LicenseState.none());
        } else if (p == null) {
            LicenseState next = state(Tier.FREE, LicenseState.Status.INVALID, null, null, null, now, null, null,
                    BAD_FORMAT, null);
            set(next);
            report(null, next);
        } else {
            LicenseState next = lapse(adopted(p, now), now);
            set(next);
            if (next.tier.isPro()) {
                logger.info("License key " + shown() + ": the last check found " + next.tier.displayName()
                        + ", which holds while the key is checked again.");
            }
        }
    }

    /** The state the cached answer gives the key, or UNKNOWN when there is none for it. */
    private LicenseState adopted(LicenseProvider p, long now) {
        LicenseCache.Entry e = LicenseCache.read(cacheFile, identity.secret(), now);
        if (e == null && Files.exists(cacheFile)) {
            logger.warning(cacheFile.getFileName() + " is not trusted (edited, damaged or from another installation)"
                    + " and is not used; the license key is checked anew.");
        }
        if (e == null || !e.provider.equals(p.id()) || !e.keyHash.equals(LicenseKeys.hash(key))) {
            return state(Tier.FREE, LicenseState.Status.UNKNOWN, p.id(), null, null, null, null, null, NOT_CHECKED, null);
        }
        LicenseState.Status status = e.status;
        boolean held = status == LicenseState.Status.VALID || status == LicenseState.Status.GRACE;
        if (!held && status != LicenseState.Status.INVALID) status = LicenseState.Status.UNKNOWN;
        Long graceUntil = status == LicenseState.Status.GRACE && e.lastValid != null ? e.lastValid + GRACE_MILLIS : null;
        return state(held ? e.tier : Tier.FREE, status, p.id(), e.expiresAt, e.activationId, e.lastChecked, e.lastValid,
                graceUntil, null, null);
    }

    /** Runs on the worker: asks the provider about the key in force and takes its answer. */
    private void check() {
        long gen;
        String k;
        String activationId;
        synchronized (this) {
            if (stopped) return;
            gen = generation;
            k = key;
            activationId = state.activationId;
            nextCheck = clock.getAsLong() + CHECK_INTERVAL_MILLIS;
        }
        LicenseProvider p = providerOf(k);
        if (p == null) return;
        Answer a = ask(p, k, activationId);
        synchronized (this) {
            // The key changed, or the service stopped, while the provider was asked.
            if (gen != generation) return;
            long now = clock.getAsLong();
            LicenseState before = state;
            LicenseState next;
            if (a.ok) {
                next = valid(p, a, now);
            } else if (a.definitive) {
                next = state(Tier.FREE, LicenseState.Status.INVALID, p.id(), null, null, now, before.lastValid, null,
                        a.reasonCode, LicenseKeys.scrub(a.reasonText, k));
            } else if (before.tier.isPro()) {
                // No answer: the last valid edition holds until the grace period after the last
                // valid check has run out; lapse ends it when it has.
                next = state(before.tier, LicenseState.Status.GRACE, p.id(), before.expiresAt, before.activationId, now,
                        before.lastValid, before.lastValid == null ? null : before.lastValid + GRACE_MILLIS,
                        a.reasonCode, null);
            } else {
                next = state(Tier.FREE, LicenseState.Status.UNKNOWN, p.id(), null, before.activationId, now,
                        before.lastValid, null, a.reasonCode, null);
            }
            next = lapse(next, now);
            set(next);
            store(next);
            report(before, next);
        }
    }

    /** Runs on the worker every TICK_MILLIS: ends an edition whose time has passed, and checks when a check is due. */
    private void tick() {
        boolean due;
        synchronized (this) {
            if (stopped) return;
            long now = clock.getAsLong();
            LicenseState before = state;
            LicenseState next = lapse(before, now);
            if (next != before) {
                set(next);
                store(next);
                report(before, next);
            }
            due = !key.isEmpty() && now >= nextCheck;
        }
        if (due) check();
    }

    /** Activates the key when it has no activation here yet, else validates that activation; one that is gone is activated again. */
    private Answer ask(LicenseProvider p, String k, String activationId) {
        try {
            if (activationId == null) return p.activate(k, identity.label());
            Answer a = p.validate(k, activationId);
            return a.activationMissing ? p.activate(k, identity.label()) : a;
        } catch (RuntimeException e) {
            logger.warning("The license check failed: " + e.getClass().getSimpleName());
            return Answer.unknown(INTERNAL_ERROR);
        }
    }

    /** The edition with its time passed, when it has: INVALID at its expiry, UNKNOWN when the grace period is over. */
    private LicenseState lapse(LicenseState s, long now) {
        if (!s.tier.isPro()) return s;
        if (s.expiresAt != null && now >= s.expiresAt) {
            return state(Tier.FREE, LicenseState.Status.INVALID, s.provider, null, s.activationId, s.lastChecked,
                    s.lastValid, null, SignedKey.EXPIRED, null);
        }
        if (s.lastValid == null || now >= s.lastValid + GRACE_MILLIS) {
            return state(Tier.FREE, LicenseState.Status.UNKNOWN, s.provider, null, s.activationId, s.lastChecked,
                    s.lastValid, null, GRACE_ENDED, null);
        }
        return s;
    }

    private LicenseState valid(LicenseProvider p, Answer a, long now) {
        return state(a.tier, LicenseState.Status.VALID, p.id(), a.expiresAtMillis, a.activationId, now, now, null, null, null);
    }

    /** Replaces the state; a change of tier is reported on the main thread. Holds the lock. */
    private void set(LicenseState next) {
        Tier before = state.tier;
        state = next;
        if (before != next.tier) mainThread.execute(this::deliverTier);
    }

    /** On the main thread: tells the plugin the tier it does not know yet, never during start. */
    private void deliverTier() {
        Tier previous;
        Tier current;
        synchronized (this) {
            if (starting || stopped || state.tier == known) return;
            previous = known;
            current = state.tier;
            known = current;
        }
        guarded(() -> onTierChange.accept(previous, current));
    }

    /** Keeps what the next start needs: a held edition, or an activation; a refusal drops the cache. Holds the lock. */
    private void store(LicenseState s) {
        if (s.status == LicenseState.Status.INVALID || s.status == LicenseState.Status.NONE) {
            LicenseCache.delete(cacheFile);
            return;
        }
        if (s.status == LicenseState.Status.UNKNOWN && s.activationId == null && s.lastValid == null) return;
        try {
            LicenseCache.write(cacheFile, new LicenseCache.Entry(s.provider, LicenseKeys.hash(key), s.activationId,
                    s.tier, s.status, s.lastChecked, s.lastValid, s.expiresAt), identity.secret());
        } catch (IOException e) {
            logger.warning("Could not write " + cacheFile.getFileName() + " (" + e.getClass().getSimpleName()
                    + "); the license is checked anew at the next start.");
        }
    }

    /** Logs a change of status, tier or reason. Holds the lock. */
    private void report(LicenseState before, LicenseState s) {
        if (before != null && before.status == s.status && before.tier == s.tier
                && eq(before.reasonCode, s.reasonCode)) {
            return;
        }
        String why = reason(s.reasonCode, s.reasonText);
        switch (s.status) {
            case VALID:
                logger.info("License key " + shown() + " holds: " + s.tier.displayName()
                        + (s.expiresAt == null ? "" : " until " + Instant.ofEpochMilli(s.expiresAt)) + ".");
                break;
            case GRACE:
                logger.warning("License key " + shown() + " could not be checked (" + why + "); "
                        + s.tier.displayName() + " holds until " + Instant.ofEpochMilli(s.graceUntil)
                        + ", the end of its grace period.");
                break;
            case INVALID:
                logger.warning("License key " + shown() + " was refused (" + why + "); AFK Warden runs as Free.");
                break;
            case UNKNOWN:
                logger.warning("License key " + shown() + " could not be checked (" + why
                        + "); AFK Warden runs as Free until a check gets an answer.");
                break;
            default:
                break;
        }
    }

    /** A state for the key in force. Holds the lock. */
    private LicenseState state(Tier tier, LicenseState.Status status, String provider, Long expiresAt,
                               String activationId, Long lastChecked, Long lastValid, Long graceUntil,
                               String reasonCode, String reasonText) {
        return new LicenseState(tier, status, provider, LicenseKeys.mask(key), expiresAt, activationId, lastChecked,
                lastValid, graceUntil, reasonCode, reasonText, fromEnvironment);
    }

    private LicenseProvider providerOf(String k) {
        if (LicenseKeys.isSigned(k)) return signed;
        return LicenseKeys.isStoreKey(k) ? polar : null;
    }

    /** The key in force as a log line shows it. Holds the lock. */
    private String shown() {
        return LicenseKeys.mask(key) + (fromEnvironment ? " (from AW_LICENSE_KEY)" : "");
    }

    private static String reason(String code, String text) {
        return text == null || text.isEmpty() ? String.valueOf(code) : code + ": " + text;
    }

    /** The answer with the key masked out of the server's words, which the command shows. */
    private static Answer scrubbed(Answer a, String k) {
        String text = LicenseKeys.scrub(a.reasonText, k);
        if (text == null || text.equals(a.reasonText)) return a;
        return a.activationMissing ? Answer.activationMissing(a.reasonCode, text) : Answer.refused(a.reasonCode, text);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private void onWorker(Runnable task) {
        try {
            worker.execute(() -> guarded(task));
        } catch (RejectedExecutionException e) {
            logger.warning("A license task could not be scheduled: the plugin is stopping.");
        }
    }

    /** Tasks of the worker and the main thread never throw out; the failure is logged without its message, which might quote a key. */
    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.warning("A license task failed: " + e.getClass().getSimpleName());
        }
    }
}
