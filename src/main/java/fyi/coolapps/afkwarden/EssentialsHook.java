/*
 * Reflectively drives the AFK flag of an Essentials-compatible plugin. `create` looks up `getUser`
 * (by Player or by UUID), `isAfk` and a `setAfk` overload once, and the instance then invokes
 * them. `isAfk` and `setAfk` catch every failure and route it to `failed`, which uses the shared
 * `failureLogged` flag so only the first failure is logged. `warnAboutSettings` separately reads
 * Essentials' settings getters and logs a warning for each AFK-related value that differs from the
 * one it asks for.
 */
package fyi.coolapps.afkwarden;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/** Adapter for Essentials and its forks. */
final class EssentialsHook {

    /**
     * Classes are resolved by name through the Essentials plugin's own class loader, so this code
     * needs no compile-time reference to them.
     */
    static final String ESSENTIALS_API = "com.earth2me.essentials.IEssentials";
    static final String SETTINGS_API   = "com.earth2me.essentials.ISettings";
    static final String CAUSE_ENUM     = "net.ess3.api.events.AfkStatusChangeEvent$Cause";

    private final Object essentials;
    private final Logger log;
    private final Method getUser;
    /**
     * When true, `user` passes `player.getUniqueId()` instead of the Player to `getUser`.
     */
    private final boolean getUserByUuid;

    private final Method isAfk;
    // preferred
    private final Method setAfkWithCause;
    // last resort
    private final Method setAfkPlain;

    /**
     * Cause constants used for `setAfk(true)` and `setAfk(false)` respectively; they are only
     * passed when `setAfkWithCause` is non-null.
     */
    private final Object causeMark;
    private final Object causeBack;
    /**
     * Once set, it stays set for the life of the hook, so later failures of either operation are
     * not logged.
     */
    private boolean failureLogged;

    private EssentialsHook(Object essentials, Logger log,
                           Method getUser, boolean getUserByUuid,
                           Method isAfk, Method setAfkWithCause, Method setAfkPlain,
                           Object causeMark, Object causeBack) {
        this.essentials = essentials;
        this.log = log;
        this.getUser = getUser;
        this.getUserByUuid = getUserByUuid;
        this.isAfk = isAfk;
        this.setAfkWithCause = setAfkWithCause;
        this.setAfkPlain = setAfkPlain;
        this.causeMark = causeMark;
        this.causeBack = causeBack;
    }

    /**
     * Binds `plugin` (an Essentials instance). Throws when any required symbol is missing.
     */
    static EssentialsHook create(Object plugin, Logger log) throws ReflectiveOperationException {
        ClassLoader loader = plugin.getClass().getClassLoader();
        // Passing false for initialize loads the class without running its static initializers.
        Class<?> api = Class.forName(ESSENTIALS_API, false, loader);
        if (!api.isInstance(plugin)) {
            // ClassNotFoundException is a ReflectiveOperationException, so this rejection is
            // reported through the method's declared throws clause.
            throw new ClassNotFoundException(plugin.getClass().getName() + " is not an " + ESSENTIALS_API);
        }

        Method getUser;
        boolean getUserByUuid = false;
        try {
            // The Player overload is preferred. If neither overload exists, the
            // NoSuchMethodException from the UUID lookup propagates.
            getUser = api.getMethod("getUser", Player.class);
        } catch (NoSuchMethodException ignored) {
            getUser = api.getMethod("getUser", UUID.class);
            getUserByUuid = true;
        }

        // `isAfk` and `setAfk` are looked up on `getUser`'s declared return type, not on the
        // runtime class of each user.
        Class<?> userType = getUser.getReturnType();
        Method isAfk = userType.getMethod("isAfk");

        Method withCause = null;
        Object mark = null;
        Object back = null;
        // If `getMethod` succeeds but `constant` then throws, the catch clears `withCause`. This
        // keeps `setAfk` from ever passing a null cause.
        try {
            Class<?> cause = Class.forName(CAUSE_ENUM, false, loader);
            withCause = userType.getMethod("setAfk", boolean.class, cause);
            mark = constant(cause, "UNKNOWN");
            back = constant(cause, "ACTIVITY");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Without a usable Cause overload, fall back to the plain setter.
            withCause = null;
        }

        // The plain setter is looked up even when the Cause overload exists; binding fails only
        // when both are absent.
        Method plain = optionalMethod(userType, "setAfk", boolean.class);
        if (withCause == null && plain == null) {
            throw new NoSuchMethodException(userType.getName() + ".setAfk(boolean[, Cause])");
        }

        return new EssentialsHook(plugin, log, getUser, getUserByUuid, isAfk, withCause, plain, mark, back);
    }

    /**
     * When no constant has the given name, the first declared constant is returned. For example,
     * if UNKNOWN is absent, `causeMark` becomes the first declared Cause constant.
     */
    private static Object constant(Class<?> enumClass, String name) throws NoSuchFieldException {
        Object[] all = enumClass.getEnumConstants();
        if (all == null || all.length == 0) {
            throw new NoSuchFieldException(enumClass.getName() + " has no constants");
        }
        for (Object constant : all) {
            if (((Enum<?>) constant).name().equals(name)) return constant;
        }
        // No constant of that name; use the first one.
        return all[0];
    }

    /**
     * Returns null instead of throwing. `warnAboutSettings` also uses it to probe whether a getter
     * exists.
     */
    static Method optionalMethod(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | SecurityException ignored) {
            return null;
        }
    }

    /** True when Essentials already holds `player` as AFK. */
    boolean isAfk(Player player) {
        try {
            Object user = user(player);
            // A null user, or a result other than Boolean.TRUE, counts as not AFK.
            return user != null && Boolean.TRUE.equals(isAfk.invoke(user));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed("isAfk", e);
            return false;
        }
    }

    /**
     * Aligns Essentials' AFK flag, passing a cause where supported. Skips the call when already aligned.
     */
    void setAfk(Player player, boolean afk) {
        try {
            Object user = user(player);
            // A null `isAfk` result never equals the Boolean, so the setter still runs. For
            // example, with afk=true and a current flag of false, the code calls
            // `setAfkWithCause(user, true, causeMark)`.
            if (user == null || Boolean.valueOf(afk).equals(isAfk.invoke(user))) return;
            if (setAfkWithCause != null) {
                setAfkWithCause.invoke(user, afk, afk ? causeMark : causeBack);
            } else {
                setAfkPlain.invoke(user, afk);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed("setAfk", e);
        }
    }

    private Object user(Player player) throws IllegalAccessException, InvocationTargetException {
        // Exceptions thrown inside `getUser` arrive wrapped in InvocationTargetException.
        return getUser.invoke(essentials, getUserByUuid ? player.getUniqueId() : player);
    }

    private void failed(String operation, Throwable cause) {
        if (failureLogged) return;
        failureLogged = true;
        // The log shows the exception thrown inside Essentials rather than the reflective wrapper.
        Throwable reason = cause instanceof InvocationTargetException && cause.getCause() != null
                ? cause.getCause() : cause;
        log.warning("EssentialsX call " + operation + " failed (" + reason + ");"
                + " the AFK status may not reach Essentials. Reported once.");
    }

    /**
     * Inspects Essentials' settings on bind. Advisory only.
     */
    void warnAboutSettings() {
        Object settings;
        Class<?> settingsApi;
        try {
            ClassLoader loader = essentials.getClass().getClassLoader();
            settingsApi = Class.forName(SETTINGS_API, false, loader);
            Method getSettings = Class.forName(ESSENTIALS_API, false, loader).getMethod("getSettings");
            settings = getSettings.invoke(essentials);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any lookup failure skips every settings check without a message.
            return;
        }
        if (settings == null || !settingsApi.isInstance(settings)) return;

        String how = " in plugins/Essentials/config.yml and run: ess reload";

        Number autoAfk = (Number) read(settingsApi, settings, "getAutoAfk");
        // Only -1 passes. Any other value, 0 included, warns; for example, auto-afk 300 logs "set
        // auto-afk: -1".
        if (autoAfk != null && autoAfk.longValue() != -1L) {
            log.warning("Essentials auto-afk is " + autoAfk + "; set auto-afk: -1" + how);
        }

        // Check the `auto-afk-timeout` getter first and fall back to the older `auto-afk-kick` one.
        Number kick = (Number) read(settingsApi, settings, "getAutoAfkTimeout");
        String kickKey = "auto-afk-timeout";
        // When `getAutoAfkTimeout` exists but its call failed, `kick` stays null and no warning is
        // given; the older getter is tried only when the newer one is absent.
        if (optionalMethod(settingsApi, "getAutoAfkTimeout") == null) {
            kick = (Number) read(settingsApi, settings, "getAutoAfkKick");
            kickKey = "auto-afk-kick";
        }
        if (kick != null && kick.longValue() != -1L) {
            log.warning("Essentials " + kickKey + " is " + kick + "; set " + kickKey + ": -1" + how);
        }

        warnIfTrue(settingsApi, settings, "cancelAfkOnMove", "cancel-afk-on-move", how);
        warnIfTrue(settingsApi, settings, "cancelAfkOnInteract", "cancel-afk-on-interact", how);
        warnIfTrue(settingsApi, settings, "cancelAfkOnFish", "cancel-afk-on-fish", how);

        // Only a true result warns; false, absent or unreadable values are silent.
        if (Boolean.TRUE.equals(read(settingsApi, settings, "broadcastAfkMessage"))) {
            log.warning("Essentials broadcast-afk-message is true (double announcements);"
                    + " set broadcast-afk-message: false" + how);
        }
    }

    private void warnIfTrue(Class<?> settingsApi, Object settings, String getter, String key, String how) {
        if (Boolean.TRUE.equals(read(settingsApi, settings, getter))) {
            log.warning("Essentials " + key + " is true; set " + key + ": false" + how);
        }
    }

    /**
     * Null covers an absent getter, a failed call and a getter that returns null; callers treat
     * each of these as unknown and give no warning.
     */
    private static Object read(Class<?> settingsApi, Object settings, String getter) {
        Method m = optionalMethod(settingsApi, getter);
        if (m == null) return null;
        try {
            return m.invoke(settings);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Treated as an unknown value.
            return null;
        }
    }
}
