/*
 * Installs a Log4j filter through reflection that denies log events whose text is a command-issue
 * line for the licence activate subcommand, and returns neutral for all other events. install
 * loads the Log4j classes under the given loader, checks that the context is a core LoggerContext,
 * and builds a dynamic proxy that implements Filter and is backed by Handler. It adds that proxy
 * to the root LoggerConfig and returns an Installed handle. Handler sends every call named filter
 * through decide, which pulls the text from either a LogEvent or the message argument. Any
 * reflective or runtime failure inside decide gives neutral.
 */
package fyi.coolapps.afkwarden;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Best-effort server-log redaction for licence commands.
 *
 * <p>When {@code /afkw license activate KEY} is run, the server logs the complete
 * command line. One Log4j filter is installed on the root logger to deny such lines;
 * it can be removed again through the returned handle.
 *
 * <p>Every Log4j interaction is reflective. Returning neutral for anything not
 * recognised keeps ordinary logging intact.
 */
final class SensitiveLogFilter {

    /**
     * Matches a command-issue line carrying AFK Warden's license activate subcommand.
     * The optional slash and optional namespace are both accepted.
     */
    static final Pattern SENSITIVE_LINE = Pattern.compile(
            // The source name is bounded to at most 64 characters.
            "^\\S{1,64} issued server command: *+/?(?:afkwarden:)?(?:afkwarden|afkw) ++"
                    + "license ++activate\\b",
            Pattern.CASE_INSENSITIVE);

    private SensitiveLogFilter() {
    }

    /**
     * A null line gives false. The pattern starts with ^ and has no MULTILINE flag, so find only
     * matches at the start of the text. For example, "Steve issued server command: /afkw license
     * activate X" matches, while "...license activate2" fails the \b boundary.
     */
    static boolean isSensitive(CharSequence line) {
        return line != null && SENSITIVE_LINE.matcher(line).find();
    }

    /** Handle returned by {@link #install(ClassLoader)}; safe for duplicate removal. */
    static final class Installed {
        private final Object loggerConfig;
        private final Method removeFilter;
        private final Object filter;
        /**
         * Set by the first remove call through compareAndSet. Repeated or concurrent calls
         * therefore invoke removeFilter at most once.
         */
        private final AtomicBoolean removed = new AtomicBoolean();

        Installed(Object loggerConfig, Method removeFilter, Object filter) {
            this.loggerConfig = loggerConfig;
            this.removeFilter = removeFilter;
            this.filter = filter;
        }

        void remove() {
            if (!removed.compareAndSet(false, true)) {
                return;
            }
            try {
                removeFilter.invoke(loggerConfig, filter);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Removal failures are ignored.
            }
        }
    }

    /**
     * Throws ReflectiveOperationException when a required Log4j class or method is absent. Returns
     * null when the context is not a core LoggerContext or the root logger config is null. Every
     * Class.forName call passes initialize=false, so no Log4j class is initialised here.
     */
    static Installed install(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> logManager = Class.forName("org.apache.logging.log4j.LogManager", false, loader);
        Class<?> loggerContext = Class.forName(
                "org.apache.logging.log4j.core.LoggerContext", false, loader);
        Class<?> configuration = Class.forName(
                "org.apache.logging.log4j.core.config.Configuration", false, loader);
        Class<?> loggerConfig = Class.forName(
                "org.apache.logging.log4j.core.config.LoggerConfig", false, loader);
        Class<?> filterType = Class.forName(
                "org.apache.logging.log4j.core.Filter", false, loader);

        // Only a Log4j core context gets the filter; anything else is a no-op.
        Object context = logManager.getMethod("getContext", ClassLoader.class, boolean.class)
                .invoke(null, loader, false);
        if (!loggerContext.isInstance(context)) {
            return null;
        }
        Object config = loggerContext.getMethod("getConfiguration").invoke(context);
        Object rootConfig = configuration.getMethod("getRootLogger").invoke(config);
        if (rootConfig == null) {
            return null;
        }

        // LifeCycle$State is optional; when it cannot be loaded, started is null and the proxy's
        // getState returns null.
        Object filter = newFilter(
                filterType,
                Class.forName("org.apache.logging.log4j.core.Filter$Result", false, loader),
                Class.forName("org.apache.logging.log4j.core.LogEvent", false, loader),
                Class.forName("org.apache.logging.log4j.message.Message", false, loader),
                optionalClass("org.apache.logging.log4j.core.LifeCycle$State", loader));
        loggerConfig.getMethod("addFilter", filterType).invoke(rootConfig, filter);
        // removeFilter is looked up now, so a later remove needs no further reflection lookups.
        return new Installed(rootConfig, loggerConfig.getMethod("removeFilter", filterType), filter);
    }

    static Object newFilter(Class<?> filterType, Class<?> resultType, Class<?> logEventType,
            Class<?> messageType, Class<?> stateType) throws NoSuchMethodException {
        // constant throws IllegalArgumentException when DENY or NEUTRAL is missing. That unchecked
        // exception leaves install as well, since it is outside the throws clause.
        Object deny = constant(resultType, "DENY");
        Object neutral = constant(resultType, "NEUTRAL");
        Object started = stateType == null ? null : constant(stateType, "STARTED");
        Method getMessage = logEventType.getMethod("getMessage");
        Method getFormatted = messageType.getMethod("getFormattedMessage");

        InvocationHandler handler = new Handler(resultType, deny, neutral, started, logEventType,
                messageType, getMessage, getFormatted);
        // The proxy is defined in the Filter interface's own class loader, so Log4j can see the
        // interface it implements.
        return Proxy.newProxyInstance(filterType.getClassLoader(), new Class<?>[] {filterType},
                handler);
    }

    private static Class<?> optionalClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            // An absent class is reported as null.
            return null;
        }
    }

    /**
     * Matches by Enum.name(). getEnumConstants returns null for a non-enum type, which falls
     * through to the exception.
     */
    private static Object constant(Class<?> enumType, String name) {
        Object[] values = enumType.getEnumConstants();
        if (values != null) {
            for (Object value : values) {
                if (((Enum<?>) value).name().equals(name)) {
                    return value;
                }
            }
        }
        throw new IllegalArgumentException(enumType.getName() + '.' + name + " is missing");
    }

    private static final class Handler implements InvocationHandler {
        private final Class<?> resultType;
        private final Object deny;
        private final Object neutral;
        private final Object started;
        private final Class<?> logEventType;
        private final Class<?> messageType;
        private final Method getMessage;
        private final Method getFormatted;

        Handler(Class<?> resultType, Object deny, Object neutral, Object started,
                Class<?> logEventType, Class<?> messageType, Method getMessage,
                Method getFormatted) {
            this.resultType = resultType;
            this.deny = deny;
            this.neutral = neutral;
            this.started = started;
            this.logEventType = logEventType;
            this.messageType = messageType;
            this.getMessage = getMessage;
            this.getFormatted = getFormatted;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Dispatch uses only the method name, so every filter overload reaches decide whatever
            // its parameter types. Lifecycle queries always report a started filter.
            switch (method.getName()) {
                case "filter":
                    return decide(args);
                case "getOnMatch":
                    return deny;
                case "getOnMismatch":
                    return neutral;
                case "getState":
                    return started;
                case "isStarted":
                    return Boolean.TRUE;
                case "isStopped":
                    return Boolean.FALSE;
                case "equals":
                    // Equality is proxy identity, which matches the identityHashCode used for
                    // hashCode.
                    return args != null && args.length == 1 && proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "AFK Warden license key filter";
                default:
                    // Covers calls such as start, stop or initialize. A void method gets null,
                    // which the proxy mechanism accepts.
                    return defaultValue(method.getReturnType());
            }
        }

        private Object decide(Object[] args) {
            try {
                String text = textOf(args);
                // Deny is returned only when text was found and it matches SENSITIVE_LINE; a
                // missing message stays neutral.
                return text != null && SensitiveLogFilter.isSensitive(text) ? deny : neutral;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return neutral;
            }
        }

        private String textOf(Object[] args) throws ReflectiveOperationException {
            if (args == null || args.length == 0) {
                return null;
            }
            // The single-argument overload receives a LogEvent. Its Message is fetched with
            // getMessage and then formatted.
            if (args.length == 1) {
                return logEventType.isInstance(args[0]) ? formatted(getMessage.invoke(args[0]))
                        : null;
            }
            // In the Log4j Filter overloads with four or more parameters (logger, level, marker,
            // message, ...), the message is at index 3. A String is used directly and a Message is
            // formatted. Any other object, and calls with two or three arguments, give null.
            if (args.length >= 4) {
                Object message = args[3];
                if (message instanceof CharSequence) {
                    return message.toString();
                }
                if (messageType.isInstance(message)) {
                    return formatted(message);
                }
            }
            return null;
        }

        private String formatted(Object message) throws ReflectiveOperationException {
            if (message == null) {
                return null;
            }
            // getFormattedMessage may itself return null, which is passed on as no text.
            Object text = getFormatted.invoke(message);
            return text == null ? null : text.toString();
        }

        /**
         * A proxy must not return null for a primitive return type, because unboxing null would
         * throw. Each primitive therefore gets its zero value, the Result type gets neutral, and
         * any other reference type gets null.
         */
        private Object defaultValue(Class<?> returnType) {
            if (returnType == resultType) {
                return neutral;
            }
            if (returnType == boolean.class) {
                return Boolean.FALSE;
            }
            if (returnType == int.class) {
                return Integer.valueOf(0);
            }
            if (returnType == long.class) {
                return Long.valueOf(0L);
            }
            if (returnType == short.class) {
                return Short.valueOf((short) 0);
            }
            if (returnType == byte.class) {
                return Byte.valueOf((byte) 0);
            }
            if (returnType == char.class) {
                return Character.valueOf('\0');
            }
            if (returnType == float.class) {
                return Float.valueOf(0F);
            }
            if (returnType == double.class) {
                return Double.valueOf(0D);
            }
            return null;
        }
    }
}
