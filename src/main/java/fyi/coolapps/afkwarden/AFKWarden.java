/*
 * Runs the plugin's lifecycle. onEnable steps aside for a still-installed predecessor plugin and
 * carries over its data folder, then upgrades config.yml in place and loads the settings. It then
 * starts licensing, applies the tier and registers the listener, the command, the periodic AFK
 * check, telemetry and update checks. Two settings snapshots are shared: baseSettings holds the
 * configured values and settings holds them limited to the current tier, and both are replaced
 * whole rather than changed. License start must come before the first applySettings, because
 * tierChanged ignores calls until licenseStarted is set. onDisable undoes the steps, giving AFK
 * players back their status.
 */
package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.license.InstallIdentity;
import fyi.coolapps.afkwarden.license.LicenseFolder;
import fyi.coolapps.afkwarden.license.LicenseService;
import fyi.coolapps.afkwarden.license.LicenseState;
import fyi.coolapps.afkwarden.license.PolarProvider;
import fyi.coolapps.afkwarden.license.SignedProvider;
import fyi.coolapps.afkwarden.license.Tier;
import fyi.coolapps.afkwarden.telemetry.PlayersSeen;
import fyi.coolapps.afkwarden.telemetry.TelemetryPayload;
import fyi.coolapps.afkwarden.telemetry.TelemetryReporter;
import fyi.coolapps.afkwarden.update.UpdateChecker;
import fyi.coolapps.afkwarden.util.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lifecycle and wiring of the plugin. The current settings are replaced as a whole on reload and
 * on tier changes.
 */
public final class AFKWarden extends JavaPlugin {

  static final String PERMISSION_ADMIN = "afkwarden.admin";
  static final String PERMISSION_BYPASS = "afkwarden.bypass";
  /**
   * Passed to Settings.rankLimitWarning in applySettings.
   */
  static final String PRODUCT_URL = "https://vendor.example/plugins/afkwarden";
  /* Environment variable that can hold the license key. */
  static final String LICENSE_ENV = "AW_LICENSE_KEY";

  /**
   * Per-player state keyed by UUID: filled by track, read by rankOf, onDisable and
   * releaseEssentialsFlags, and cleared in onDisable.
   */
  private final ActivityTracker tracker = new ActivityTracker();
  private final Messages messages = new Messages();
  /* In memory only: behind the players seen in the last 24 hours. */
  private final PlayersSeen playersSeen = new PlayersSeen();
  /* Settings as configured; settings is this limited to the current tier. */
  private volatile Settings baseSettings;
  /**
   * Readers such as track and telemetryFactsOnMain copy this into a local first, so one call works
   * on a single snapshot even if a tier change replaces it meanwhile.
   */
  private volatile Settings settings;
  private BuildInfo build;
  private AfkChecker checker;
  private EssentialsHook essentials;
  private LuckPermsHook luckPerms;
  /**
   * Set by the first failed LuckPerms lookup so resolveRank logs that failure only once while the
   * plugin stays enabled.
   */
  private boolean luckPermsLookupWarned;
  private PapiExpansion papi;
  private BukkitTask task;
  /**
   * One single-threaded scheduler shared by the license service, telemetry and update checks; it
   * is shut down in onDisable after all three are stopped.
   */
  private ScheduledExecutorService worker;
  private LicenseService license;
  private TelemetryReporter telemetry;
  private UpdateChecker updates;
  private SensitiveLogFilter.Installed logFilter;
  /**
   * Stays false until license.start returns, which is what lets tierChanged skip callbacks fired
   * during start.
   */
  private boolean licenseStarted;
  /* Folder of install.properties, license.json and the kept copy of license.key. */
  private File licenseHome;

  @Override
  public void onEnable() {
    // On refusal the plugin disables itself and nothing below runs; onDisable's null checks then
    // skip every service.
    if (!takeOverFromAntiAfk()) {
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // Taken before saveDefaultConfig, which would create the file; keepKey uses it to tell a new
    // config.yml from an existing one.
    boolean freshConfig = !new File(getDataFolder(), "config.yml").isFile();
    saveDefaultConfig();
    // Runs before addNewerSettings, which leaves the updates block out while an old update-check
    // key remains.
    migrateConfig();
    addNewerSettings();
    build = BuildInfo.load(getClassLoader());
    // Parsed only after both rewrites, so the settings reflect the migrated and completed file.
    baseSettings = Settings.load(getConfig(), getLogger());
    licenseHome = LicenseFolder.prepare(
        getDataFolder(), "afkwarden", getLogger(), "install.properties", "license.json");
    // Needs licenseHome and baseSettings from the lines above, and must finish before
    // license.start reads the key.
    keepKey(freshConfig);
    // Until the license has started, the free tier applies; loadMessages and hookEssentials below
    // read this value.
    settings = baseSettings.forTier(Tier.FREE);

    String error = loadMessages();
    if (error != null) {
      getLogger().severe("Could not load the messages file: " + error);
    }

    worker =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "AFKWarden worker");
              // Daemon so a pending background task never keeps the JVM alive.
              t.setDaemon(true);
              return t;
            });
    hookEssentials();
    hookLuckPerms();
    hookPlaceholderApi();
    installLogFilter();

    InstallIdentity identity = InstallIdentity.load(licenseHome.toPath());
    /* One Transport for license, telemetry and updates. */
    Http.Transport http = Http.live();
    String userAgent = "AFKWarden/" + build.version + " (vendor.example)";
    license =
        new LicenseService(
            new PolarProvider(build, http, userAgent),
            new SignedProvider(build, identity::installSuffix, System::currentTimeMillis),
            worker,
            mainThread(),
            System::currentTimeMillis,
            licenseHome.toPath().resolve("license.json"),
            identity,
            getLogger(),
            this::tierChanged,
            this::writeLicenseKey);
    // Receives the config key and the environment key; tier callbacks fired inside start are
    // ignored, and the next line applies the resulting tier instead.
    license.start(baseSettings.licenseKey, System.getenv(LICENSE_ENV));
    licenseStarted = true;
    // Both flags true so the rank limit warning and the missing-LuckPerms notice are logged at
    // start.
    applySettings(license.tier(), true, true);

    checker = new AfkChecker(this);
    getServer().getPluginManager().registerEvents(new ActivityListener(this), this);
    PluginCommand command = getCommand("afkwarden");
    if (command != null) {
      AFKWardenCommand executor = new AFKWardenCommand(this);
      command.setExecutor(executor);
      command.setTabCompleter(executor);
    }

    // Players already online get no join event, so they are tracked and counted for the last 24
    // hours here.
    long now = System.currentTimeMillis();
    for (Player player : Bukkit.getOnlinePlayers()) {
      track(player);
      playersSeen.joined(player.getUniqueId(), now);
    }
    // The checker runs on the server thread every CHECK_INTERVAL_TICKS, starting one interval
    // after enable.
    task = Bukkit.getScheduler().runTaskTimer(
        this, checker, Settings.CHECK_INTERVAL_TICKS, Settings.CHECK_INTERVAL_TICKS);

    boolean utf8 = Banner.consoleIsUtf8();
    getLogger()
        .info(
            settings.banner
                ? Banner.record(Banner.lines(build.version, license.tier(), true, utf8))
                : Banner.infoLine(build.version, license.tier(), utf8));
    RankSettings global = settings.global;
    getLogger()
        .info(
            "AFK after "
                + global.afkAfterSeconds
                + " s, kick after "
                + (global.kickAfterSeconds > 0 ? global.kickAfterSeconds + " s" : "never (kick disabled)")
                + (essentials != null ? ", synced with EssentialsX" : "")
                + (luckPerms != null
                    ? ", " + settings.ranks.size() + " rank override(s) in effect"
                    : ""));

    telemetry =
        new TelemetryReporter(
            worker,
            http,
            build.telemetryUrl,
            userAgent,
            this::telemetryFacts,
            notice -> {
              // The flag is kept by InstallIdentity, so the notice is logged once per install
              // rather than once per start.
              if (!identity.telemetryNoticeShown()) {
                getLogger().info(notice);
                identity.markTelemetryNoticeShown();
              }
            },
            System::currentTimeMillis,
            getLogger());
    telemetry.setEnabled(settings.telemetry);
    updates =
        new UpdateChecker(
            worker,
            http,
            // A system property points the check at another host, such as a local stand-in.
            System.getProperty("afkwarden.updates.api", "https://api.modrinth.com"),
            build.modrinthProject,
            build.version,
            userAgent,
            release ->
                getLogger()
                    .info(
                        "AFK Warden "
                            + release.version
                            + " is available (this server runs "
                            + build.version
                            + "): "
                            + release.url),
            getLogger());
    // The target is the server's update folder under the same file name as the running jar.
    updates.setDownload(
        settings.updatesDownload,
        UpdateChecker::fetchLive,
        new File(Bukkit.getUpdateFolderFile(), getFile().getName()));
    updates.setEnabled(settings.updatesCheck);
  }

  @Override
  public void onDisable() {
    // The AFK check is stopped first, so it cannot run while the services below are being torn
    // down.
    if (task != null) {
      task.cancel();
      task = null;
    }
    if (telemetry != null) {
      telemetry.stop();
    }
    if (updates != null) {
      updates.stop();
    }
    if (license != null) {
      license.stop();
    }
    if (worker != null) {
      // shutdownNow interrupts running work and drops queued tasks; it comes after the services
      // are stopped.
      worker.shutdownNow();
      worker = null;
    }
    if (papi != null) {
      try {
        papi.unregister();
      } catch (Throwable ignored) {
        /* Best effort at shutdown. */
      }
      papi = null;
    }
    if (luckPerms != null) {
      try {
        luckPerms.close();
      } catch (Throwable ignored) {
        /* Best effort at shutdown. */
      }
      luckPerms = null;
    }
    /* Players stay on the server across a plugin restart: mark the AFK ones as back. */
    if (checker != null && settings != null) {
      for (Player player : Bukkit.getOnlinePlayers()) {
        PlayerState state = tracker.get(player.getUniqueId());
        if (state != null && state.afk) {
          // Uses the last settings snapshot, because markBack needs them after the hooks are gone.
          checker.markBack(player, state, settings);
        }
      }
    }
    if (logFilter != null) {
      logFilter.remove();
      logFilter = null;
    }
    tracker.clear();
    essentials = null;
    checker = null;
  }

  /* Refuses to run next to the old AntiAFK jar and carries over its data folder. */
  private boolean takeOverFromAntiAfk() {
    PluginManager pluginManager = getServer().getPluginManager();
    Plugin old = pluginManager.getPlugin(LegacyMigration.LEGACY_NAME);
    // Ignores a lookup that returns this plugin itself.
    if (old != null && old != this) {
      List<String> permissions = new ArrayList<>();
      for (Permission permission : old.getDescription().getPermissions()) {
        permissions.add(permission.getName());
      }
      // Only a plugin whose permissions and commands LegacyMigration recognises blocks the start;
      // another plugin under that name falls through to the migration.
      if (LegacyMigration.isPredecessor(permissions, old.getDescription().getCommands())) {
        getLogger()
            .severe(
                "AFK Warden is disabled: the jar of AntiAFK, its former name, is still installed."
                    + " Delete "
                    + old.getDescription().getName()
                    + "-"
                    + old.getDescription().getVersion()
                    + ".jar (AntiAFK) from the plugins folder and restart;"
                    + " its settings are carried over to plugins/"
                    + getDataFolder().getName()
                    + " on that start.");
        return false;
      }
    }
    File dataFolder = getDataFolder();
    // Copies from the predecessor's data folder, a sibling of this plugin's folder, into this one.
    LegacyMigration.Result result =
        LegacyMigration.run(
            new File(dataFolder.getParentFile(), LegacyMigration.LEGACY_NAME).toPath(),
            dataFolder.toPath());
    // COPIED and NOT_OURS both log and continue, FAILED logs an error and stops the enable, and
    // any other outcome continues silently.
    switch (result.outcome) {
      case COPIED:
        getLogger().info(result.message);
        return true;
      case NOT_OURS:
        getLogger().info(result.message);
        return true;
      case FAILED:
        getLogger().severe(result.message);
        return false;
      default:
        return true;
    }
  }

  /* Rewrites old config keys in place; a rewrite is only kept when it parses to the same settings
   * apart from the renamed key. */
  private void migrateConfig() {
    Path file = new File(getDataFolder(), "config.yml").toPath();
    // Nothing to migrate without a config.yml; saveDefaultConfig writes the bundled one
    // afterwards.
    if (!Files.isRegularFile(file)) {
      return;
    }
    try {
      String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
      YamlConfiguration before = new YamlConfiguration();
      before.loadFromString(text);
      String after = text;
      List<String> done = new ArrayList<>();

      // Only when the new key is absent and the old one is a list; a config that already has
      // worlds keeps both untouched.
      if (!before.isSet("worlds") && before.isList("exempt-worlds")) {
        List<String> list = before.getStringList("exempt-worlds");
        // ConfigText returns null when it cannot produce the rewrite; the checks below then fail
        // and only a warning is logged.
        String w = ConfigText.withWorldsBlock(after, list);
        YamlConfiguration check = new YamlConfiguration();
        if (w != null) {
          check.loadFromString(w);
        }
        // The rewrite is kept only if it parses back to the same meaning: for exempt-worlds [a,
        // b], it needs worlds.mode except, worlds.list [a, b], no exempt-worlds key, and every
        // other key equal to the original.
        if (w != null
            && "except".equals(check.getString("worlds.mode"))
            && list.equals(check.getStringList("worlds.list"))
            && !check.isSet("exempt-worlds")
            && sameApartFrom(before, check, "exempt-worlds", "worlds")) {
          after = w;
          done.add(
              "exempt-worlds is now worlds, with mode: except and the same "
                  + list.size()
                  + (list.size() == 1 ? " world" : " worlds")
                  + " (mode: only is new: AFK Warden only in the worlds of the list)");
        } else {
          getLogger()
              .warning(
                  "config.yml: exempt-worlds still works, but it is now worlds (mode: except, list: ...), which can also be mode: only."
                      + " Change it by hand when you can.");
        }
      }

      // Parsed again from the possibly rewritten text, so the update-check step and its
      // sameApartFrom compare against the current version.
      YamlConfiguration mid = new YamlConfiguration();
      mid.loadFromString(after);
      if (!mid.isSet("updates") && mid.isSet("update-check")) {
        // Defaults to true when the old key holds no boolean; the rewrite must keep that same
        // check value.
        boolean old = mid.getBoolean("update-check", true);
        String u = ConfigText.withUpdatesBlock(after);
        YamlConfiguration check = new YamlConfiguration();
        if (u != null) {
          check.loadFromString(u);
        }
        // Besides keeping check, the rewrite must turn on download, as announced in the log line
        // below.
        if (u != null
            && check.isBoolean("updates.check")
            && check.getBoolean("updates.check") == old
            && check.getBoolean("updates.download", false)
            && !check.isSet("update-check")
            && sameApartFrom(mid, check, "update-check", "updates")) {
          after = u;
          done.add(
              "update-check is now updates, with check: "
                  + old
                  + " and download: true"
                  + " (new versions go to plugins/update/, from Modrinth only,"
                  + " and are put in place at the next restart; download: false turns it off)");
        } else {
          getLogger()
              .warning(
                  "config.yml: update-check still works, but it is now updates (check: ..., download: ...)."
                      + " Change it by hand when you can.");
        }
      }

      // Both rewrites are written in one go; reloadConfig makes getConfig see the new file before
      // Settings.load reads it.
      if (!done.isEmpty()) {
        Files.write(file, after.getBytes(StandardCharsets.UTF_8));
        reloadConfig();
        for (String line : done) {
          getLogger().info("config.yml: " + line + ".");
        }
      }
    } catch (IOException | InvalidConfigurationException ignored) {
      /* config.yml could not be read or parsed: it is left as it is. */
    }
  }

  /* True if both sections hold the same values for every key outside oldKey and newKey. */
  static boolean sameApartFrom(
      ConfigurationSection a, ConfigurationSection b, String oldKey, String newKey) {
    // The union of deep keys of both sides, so a key present on only one side is still compared
    // and makes the result false.
    Set<String> keys = new HashSet<>();
    for (ConfigurationSection s : Arrays.asList(a, b)) {
      for (String k : s.getKeys(true)) {
        // Excludes a key and its children only: with newKey worlds, worlds.mode is skipped but
        // worlds-extra is compared.
        if (!k.equals(oldKey)
            && !k.startsWith(oldKey + ".")
            && !k.equals(newKey)
            && !k.startsWith(newKey + ".")) {
          keys.add(k);
        }
      }
    }
    for (String k : keys) {
      Object x = a.get(k);
      Object y = b.get(k);
      // A section matches any section, because its children are compared as their own deep keys; a
      // section against a plain value fails.
      if (x instanceof ConfigurationSection || y instanceof ConfigurationSection) {
        if (!(x instanceof ConfigurationSection && y instanceof ConfigurationSection)) {
          return false;
        }
      } else if (x == null ? y != null : !x.equals(y)) {
        return false;
      }
    }
    return true;
  }

  /* saveDefaultConfig never touches an existing config.yml, so settings added in newer versions
   * are appended from the bundled file with their default and comment. */
  private void addNewerSettings() {
    Path file = new File(getDataFolder(), "config.yml").toPath();
    // getResource gives null when the jar has no config.yml; then nothing is checked.
    try (InputStream in = getResource("config.yml")) {
      if (in != null && Files.isRegularFile(file)) {
        String bundled = new String(readAll(in), StandardCharsets.UTF_8);
        String current = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        List<String> added = new ArrayList<>();
        List<String> keys = new ArrayList<>(ConfigText.NEWER_SETTINGS);
        /* An old update-check key is left to migrateConfig. */
        if (current.matches("(?s)(.*\\n)?update-check\\s*:.*")) {
          keys.remove("updates");
        }
        // Fills added with the names of the settings it appended; an empty list means the file
        // stays as it is.
        String updated = ConfigText.withMissingSettings(current, bundled, keys, added);
        if (!added.isEmpty()) {
          Files.write(file, updated.getBytes(StandardCharsets.UTF_8));
          /* Re-read the in-memory config. */
          reloadConfig();
          getLogger()
              .info(
                  "config.yml: added the new settings "
                      + String.join(", ", added)
                      + " with their default values and comments.");
        }
      }
    } catch (IOException ex) {
      getLogger()
          .warning(
              "config.yml could not be checked for new settings ("
                  + ex.getClass().getSimpleName()
                  + "); their defaults apply.");
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // read returns -1 at end of stream, which ends the loop.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /* Returns an error description to show, null on success. */
  String reload() {
    /* Strict parse first: a broken config.yml keeps the current settings. */
    File configFile = new File(getDataFolder(), "config.yml");
    if (configFile.exists()) {
      try {
        // Parsed into a throwaway configuration; on failure getConfig and both settings snapshots
        // stay as they were.
        new YamlConfiguration().load(configFile);
      } catch (Exception ex) {
        getLogger().severe("config.yml: " + ex.getMessage());
        // The short exception name becomes the error text shown to the caller, and the full
        // message goes to the log.
        return ex.getClass().getSimpleName();
      }
    }
    reloadConfig();
    // Replaced before applySettings, which limits this new snapshot to the current tier.
    baseSettings = Settings.load(getConfig(), getLogger());
    /* Mirror the config key like the enable path does. */
    copyConfigKey();
    /* LuckPerms may have become available since the last try. */
    if (luckPerms == null) {
      hookLuckPerms();
    }
    // Both flags true: a reload logs the rank limit warning and the missing-LuckPerms notice
    // again.
    applySettings(license.tier(), true, true);
    Settings fresh = settings;

    /* Hook or release EssentialsX when the toggle changed; releasing hands back what we flagged. */
    if (fresh.syncWithEssentials && essentials == null) {
      hookEssentials();
    } else if (!fresh.syncWithEssentials && essentials != null) {
      releaseEssentialsFlags(essentials);
      essentials = null;
    }

    // Told only after the new settings are in place.
    license.configReloaded(baseSettings.licenseKey);

    telemetry.setEnabled(fresh.telemetry);
    updates.setDownload(
        fresh.updatesDownload,
        UpdateChecker::fetchLive,
        new File(Bukkit.getUpdateFolderFile(), getFile().getName()));
    updates.setEnabled(fresh.updatesCheck);
    // Uses the new settings' language, so a changed language takes effect here; its error, if any,
    // is the result of reload.
    return loadMessages();
  }

  private void tierChanged(Tier previous, Tier current) {
    if (!licenseStarted || baseSettings == null) {
      /* onEnable applies the first tier itself once license.start has returned. */
      return;
    }
    // announce is true and startOrReload is false, so only the rank limit warning can be logged on
    // a tier change.
    applySettings(current, true, false);
    // Logged only on a move from a non-pro to a pro tier with more than one configured rank and
    // LuckPerms hooked.
    if (luckPerms != null
        && current.isPro()
        && !previous.isPro()
        && baseSettings.configuredRanks.size() > 1) {
      getLogger().info(current.displayName() + ": all " + baseSettings.configuredRanks.size() + " entries of the ranks section apply.");
    }
  }

  /* Limits the configured settings to the tier, drops the cached ranks and logs the warnings. */
  private void applySettings(Tier tier, boolean announce, boolean startOrReload) {
    Settings limited = baseSettings.forTier(tier);
    settings = limited;
    // Forces rankOf to resolve each player again against the rank names of the new snapshot.
    tracker.invalidateAllRanks();
    boolean hasLuckPerms = luckPerms != null;
    String warning = announce ? limited.rankLimitWarning(hasLuckPerms, PRODUCT_URL) : null;
    if (warning != null) {
      getLogger().warning(warning);
    }
    String notice = startOrReload ? limited.ranksWithoutLuckPermsNotice(hasLuckPerms) : null;
    if (notice != null) {
      getLogger().warning(notice);
    }

  }

  int ranksInEffect() {
    return settings.ranksInEffect(luckPerms != null);
  }

  boolean luckPermsHooked() {
    return luckPerms != null;
  }

  boolean papiHooked() {
    return papi != null;
  }

  /* False where the console line of /afkwarden license activate cannot be hidden. */
  boolean logFilterInstalled() {
    return logFilter != null;
  }

  private boolean writeLicenseKey(String key) {
    Path file = new File(getDataFolder(), "config.yml").toPath();
    try {
      // Without a config.yml the key is written into empty text, creating the file.
      String text =
          Files.isRegularFile(file)
              ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
              : "";
      Files.write(file, ConfigText.withLicenseKey(text, key).getBytes(StandardCharsets.UTF_8));
      // Makes getConfig see the key; baseSettings is not re-parsed here, and keepKey does that
      // itself after a successful write.
      reloadConfig();
      copyKey(key);
      return true;
    } catch (IOException ex) {
      getLogger()
          .warning(
              "The license key could not be written to config.yml ("
                  + ex.getClass().getSimpleName()
                  + "); add it by hand under license.key.");
      // On false, keepKey leaves baseSettings as it was and logs nothing more.
      return false;
    }
  }

  /* A new config.yml without a key, and no key in the environment, gets the kept copy back;
   * otherwise the config key is mirrored. */
  private void keepKey(boolean freshConfig) {
    String kept = LicenseFolder.savedKey(licenseHome);
    String env = System.getenv(LICENSE_ENV);
    // For example, a config.yml that saveDefaultConfig has just created, with no key in it or in
    // the environment and a non-empty kept copy, gets that copy written back. Any other case only
    // mirrors the config key.
    if (freshConfig
        && baseSettings.licenseKey.isEmpty()
        && (env == null || env.trim().isEmpty())
        && !kept.isEmpty()) {
      if (writeLicenseKey(kept)) {
        // Parsed again so license.start receives the restored key.
        baseSettings = Settings.load(getConfig(), getLogger());
        getLogger()
            .info(
                "config.yml was new: its license.key came back from "
                    + LicenseFolder.shown(licenseHome)
                    + ", where the license outlives a reset.");
      }
      return;
    }
    copyConfigKey();
  }

  private void copyConfigKey() {
    /* Only a license.key written in config.yml is mirrored, an empty one included. */
    if (getConfig().isSet("license.key")) {
      copyKey(baseSettings.licenseKey);
    }
  }

  private void copyKey(String key) {
    if (!LicenseFolder.saveKey(
        licenseHome, key, "plugins/" + getDataFolder().getName() + "/config.yml")) {
      getLogger().warning("Could not keep a copy of license.key in " + LicenseFolder.shown(licenseHome) + ".");
    }
  }

  /* Runs tasks on the server thread; a disabled plugin cannot schedule, so those are dropped. */
  Executor mainThread() {
    // Handed to LicenseService as its main-thread executor; tasks that arrive while the plugin is
    // disabled are silently dropped.
    return r -> {
      if (isEnabled()) {
        try {
          getServer().getScheduler().runTask(this, r);
        } catch (RuntimeException ignored) {
          /* Shutdown race or a scheduler that refuses new tasks. */
        }
      }
    };
  }

  /* Called off the main thread: collects the facts on the main thread, waiting up to 5 seconds. */
  private TelemetryPayload.Facts telemetryFacts() throws Exception {
    Future<TelemetryPayload.Facts> f =
        getServer().getScheduler().callSyncMethod(this, this::telemetryFactsOnMain);
    // A TimeoutException after 5 seconds, or any failure on the main thread, is thrown to the
    // telemetry reporter.
    return f.get(5, TimeUnit.SECONDS);
  }

  private TelemetryPayload.Facts telemetryFactsOnMain() {
    TelemetryPayload.Facts f = new TelemetryPayload.Facts();
    LicenseState state = license.state();
    // One snapshot for every settings-based fact, even if a tier change replaces the field
    // meanwhile.
    Settings s = settings;
    f.id = license.identity().telemetryId();
    f.pluginVersion = build.version;
    f.serverSoftware = ServerSoftware.detect();
    f.minecraftVersion = minecraftVersion(Bukkit.getBukkitVersion());
    f.javaVersion = System.getProperty("java.version", "");
    f.osName = System.getProperty("os.name", "");
    f.osArch = System.getProperty("os.arch", "");
    f.serverPort = getServer().getPort();
    f.playersOnline = Bukkit.getOnlinePlayers().size();
    f.playersMax = getServer().getMaxPlayers();
    f.players24h = playersSeen.count(System.currentTimeMillis());
    f.language = s.language;
    f.licenseTier = state.tier.id();
    f.licenseProvider = state.provider;
    f.licenseKeyId = state.signedKeyId();
    // Uptime in milliseconds divided by 60000, rounded down: 125000 ms gives 2.
    f.uptimeMinutes = ManagementFactory.getRuntimeMXBean().getUptime() / 60000L;
    f.ranks = s.configuredRanks.size();
    f.ranksActive = s.ranksInEffect(luckPerms != null);
    f.luckperms = luckPerms != null;
    f.essentials = essentials != null;
    f.placeholderapi = papi != null;
    return f;
  }

  /* "1.12.2-R0.1-SNAPSHOT" becomes "1.12.2"; a version without a dash stays whole. */
  static String minecraftVersion(String bukkitVersion) {
    if (bukkitVersion == null) {
      return "";
    }
    int dash = bukkitVersion.indexOf('-');
    // dash > 0 keeps a string that starts with a dash whole, so the result is never empty for
    // non-empty input.
    return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
  }

  /* Returns the existing state of the player, or starts tracking them. */
  PlayerState track(Player player) {
    Settings current = settings;
    PlayerState existing = tracker.get(player.getUniqueId());
    // An existing state keeps its rank and baseline; nothing is refreshed for a player already
    // tracked.
    if (existing != null) {
      return existing;
    }
    String rank = resolveRank(player.getUniqueId(), current);
    // The kick delay comes from the rank's effective settings, or the global ones when the rank is
    // null.
    long kickAfterMillis = current.effective(rank).kickAfterMillis();
    Location location = player.getLocation();
    // The current yaw, pitch and time form the baseline against which later activity is judged.
    return tracker.track(
        player.getUniqueId(),
        location.getYaw(),
        location.getPitch(),
        System.currentTimeMillis(),
        current.quitRetentionMillis(),
        kickAfterMillis,
        rank);
  }

  void joined(Player player) {
    playersSeen.joined(player.getUniqueId(), System.currentTimeMillis());
  }

  /* Resolved once per PlayerState, until the ranks are invalidated. */
  String rankOf(PlayerState state, Settings settings) {
    // A separate flag is needed because null is a valid resolved rank, meaning the global
    // settings.
    if (!state.rankResolved) {
      state.rankResolved = true;
      state.rankKey = resolveRank(state.uuid, settings);
    }
    return state.rankKey;
  }

  /* Null means the global settings apply. */
  private String resolveRank(UUID uuid, Settings settings) {
    LuckPermsHook ranks = luckPerms;
    // No lookup without LuckPerms or with an empty list of rank names; the global settings apply
    // then.
    if (ranks != null && !settings.rankNames.isEmpty()) {
      try {
        return ranks.resolveRank(uuid, settings.rankNames);
      } catch (Throwable t) {
        if (!luckPermsLookupWarned) {
          luckPermsLookupWarned = true;
          getLogger().warning("LuckPerms lookup failed (" + t + "); affected players get the global settings. Reported once.");
        }
        return null;
      }
    }
    return null;
  }

  Settings settings() {
    return settings;
  }

  Messages messages() {
    return messages;
  }

  ActivityTracker tracker() {
    return tracker;
  }

  AfkChecker checker() {
    return checker;
  }

  LicenseService license() {
    return license;
  }

  TelemetryReporter telemetry() {
    return telemetry;
  }

  UpdateChecker updates() {
    return updates;
  }

  BuildInfo build() {
    return build;
  }

  EssentialsHook essentials() {
    return essentials;
  }

  private void releaseEssentialsFlags(EssentialsHook hook) {
    for (Player player : Bukkit.getOnlinePlayers()) {
      PlayerState state = tracker.get(player.getUniqueId());
      // Only players this plugin marked AFK in EssentialsX are reset; a status set in EssentialsX
      // by other means is left alone.
      if (state != null && state.essentialsSetByUs) {
        state.essentialsSetByUs = false;
        hook.setAfk(player, false);
      }
    }
  }

  /* Returns an error description to show, null on success. */
  private String loadMessages() {
    try {
      // Reads the language of the current settings snapshot, so callers must set settings first.
      messages.load(this, settings.language);
      return null;
    } catch (Exception ex) {
      getLogger().severe("messages_" + settings.language + ".yml: " + ex.getMessage());
      return ex.getClass().getSimpleName();
    }
  }

  /* Best effort: hides the console line of /afkwarden license activate where the server allows. */
  private void installLogFilter() {
    try {
      // install may also return null without throwing; both cases lead to the notice below.
      logFilter = SensitiveLogFilter.install(getClass().getClassLoader());
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      logFilter = null;
    }
    if (logFilter == null) {
      getLogger()
          .info(
              "The console line of /afkwarden license activate cannot be hidden on this server; activate keys from the console or put them in config.yml.");
    }
  }

  private void hookEssentials() {
    if (!settings.syncWithEssentials) {
      return;
    }
    // Requires EssentialsX to be loaded and already enabled at the time of this call.
    Plugin plugin = Bukkit.getPluginManager().getPlugin("Essentials");
    if (plugin == null || !plugin.isEnabled()) {
      getLogger().info("EssentialsX not found; AFK status will not be pushed to it.");
      return;
    }
    try {
      essentials = EssentialsHook.create(plugin, getLogger());
      essentials.warnAboutSettings();
      getLogger().info("Hooked into EssentialsX " + plugin.getDescription().getVersion());
    } catch (Throwable t) {
      essentials = null;
      getLogger().warning("Could not hook into EssentialsX (" + t + "); AFK status will not be pushed to it.");
    }
  }

  private void hookLuckPerms() {
    Plugin plugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
    if (plugin == null || !plugin.isEnabled()) {
      return;
    }
    try {
      // Loads the API class first, so a missing LuckPerms API fails here and goes to the catch
      // before the hook is built.
      Class.forName("net.luckperms.api.LuckPermsProvider");
      luckPerms = new LuckPermsHook(this, tracker);
      getLogger()
          .info(
              "Hooked into LuckPerms "
                  + plugin.getDescription().getVersion()
                  + "; rank overrides: "
                  + (baseSettings.configuredRanks.isEmpty()
                      ? "none"
                      : String.join(", ", baseSettings.configuredRanks.keySet())));
    } catch (Throwable t) {
      luckPerms = null;
      getLogger()
          .warning("Could not hook into LuckPerms (" + t + "); the ranks section of config.yml is ignored.");
    }
  }

  private void hookPlaceholderApi() {
    // Skipped unless PlaceholderAPI is loaded and already enabled.
    if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      return;
    }
    try {
      papi = new PapiExpansion(this);
      if (papi.register()) {
        getLogger().info("Registered PlaceholderAPI expansion 'afkwarden'");
      } else {
        /* Not registered: keep no reference that would be unregistered later. */
        papi = null;
      }
    } catch (Throwable t) {
      papi = null;
      /* PlaceholderAPI is optional; Throwable also covers linkage failures. */
      getLogger().warning("Could not register the PlaceholderAPI expansion: " + t);
    }
  }
}
