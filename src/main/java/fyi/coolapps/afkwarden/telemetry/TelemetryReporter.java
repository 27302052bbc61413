package fyi.coolapps.afkwarden.telemetry;

import fyi.coolapps.afkwarden.util.Http;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

/**
 * Sends the facts as JSON to the build's telemetry URL soon after start and then once a day.
 * Nothing is scheduled while disabled or when the build has no URL.
 */
public final class TelemetryReporter {

    static final long FIRST_DELAY_MILLIS = 10_000L;
    static final long PERIOD_MILLIS = 24L * 60 * 60 * 1000;

    private final ScheduledExecutorService worker;
    private final Http.Transport http;
    private final String url;
    private final String userAgent;
    private final Callable<TelemetryPayload.Facts> facts;
    private final Consumer<String> notice;
    private final LongSupplier clock;
    private final Logger logger;

    /* Guarded by this. */
    private ScheduledFuture<?> task;
    /* Clock time of the last accepted report, 0 before the first one. */
    private volatile long lastSent;

    public TelemetryReporter(
            ScheduledExecutorService worker,
            Http.Transport http,
            String url,
            String userAgent,
            Callable<TelemetryPayload.Facts> facts,
            Consumer<String> notice,
            LongSupplier clock,
            Logger logger) {
        this.worker = worker;
        this.http = http;
        this.url = url == null ? "" : url.trim();
        this.userAgent = userAgent;
        this.facts = facts;
        this.notice = notice;
        this.clock = clock;
        this.logger = logger;
    }

    /** Called on start and on every reload; only a change of state schedules or cancels. */
    public synchronized void setEnabled(boolean enabled) {
        boolean on = enabled && !url.isEmpty();
        if (on == (task != null)) {
            return;
        }
        if (!on) {
            stop();
            return;
        }
        notice.accept(
                "Anonymous usage statistics are sent once a day to " + url + ": a random install id,"
                        + " the plugin, server, Minecraft and Java versions, OS, server port, players online,"
                        + " maximum and seen in the last 24 hours, language, license tier, uptime, rank counts"
                        + " and whether LuckPerms, EssentialsX and PlaceholderAPI are hooked."
                        + " Set telemetry.enabled: false in config.yml to turn this off.");
        // Turned off and on again by reloads, the reports still come at most once a day.
        long wait = Math.max(FIRST_DELAY_MILLIS, lastSent == 0 ? 0 : lastSent + PERIOD_MILLIS - clock.getAsLong());
        task = worker.scheduleAtFixedRate(this::send, wait, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (task != null) {
            // A report already on its way is let finish.
            task.cancel(false);
            task = null;
        }
    }

    /* Runs on the worker; every failure ends here, since an exception would end the schedule. */
    void send() {
        String why;
        try {
            Http.Response r = http.send("POST", url, Http.jsonHeaders(userAgent), TelemetryPayload.json(facts.call()));
            if (r.status / 100 == 2) {
                lastSent = clock.getAsLong();
                return;
            }
            why = "HTTP " + r.status;
        } catch (InterruptedException e) {
            // The worker is shutting down with the plugin.
            Thread.currentThread().interrupt();
            return;
        } catch (Http.Failure e) {
            why = e.getMessage();
        } catch (Exception e) {
            why = e.getClass().getSimpleName();
        }
        logger.info("Usage statistics not sent (" + why + "); next try in 24 hours.");
    }
}
