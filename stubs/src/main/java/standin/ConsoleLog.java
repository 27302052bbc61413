/* Stand-in server: console output (Log4j) and the in-memory copy of its lines. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The console: Log4j prints every line (log4j2.xml: a console appender on the root logger), and an
 * appender added here keeps a copy of each printed line for {@link StandInServer#await}.
 * java.util.logging (the plug-ins' loggers) is forwarded to Log4j, so its lines pass the same root
 * logger configuration and its filters.
 */
final class ConsoleLog {

    /** The pattern of log4j2.xml. */
    static final String PATTERN = "[%d{HH:mm:ss} %level]: %msg%n";

    /** The server's own lines. */
    static final Logger LOG = LogManager.getLogger("Minecraft");

    private final List<String> lines = new ArrayList<>();
    private Lines appender;
    private Handler julHandler;
    private Handler[] julHandlersBefore;

    /** Adds the line-keeping appender to the root logger and routes java.util.logging to Log4j. */
    void install() {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withPattern(PATTERN).withConfiguration(config).build();
        appender = new Lines("StandInLines@" + System.identityHashCode(this), layout);
        appender.start();
        config.addAppender(appender);
        config.getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();

        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        julHandlersBefore = root.getHandlers();
        for (Handler handler : julHandlersBefore) {
            root.removeHandler(handler);
        }
        julHandler = new JulToLog4j();
        root.addHandler(julHandler);
    }

    /** Undoes {@link #install()}. */
    void uninstall() {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        root.removeHandler(julHandler);
        for (Handler handler : julHandlersBefore) {
            root.addHandler(handler);
        }
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        config.getRootLogger().removeAppender(appender.getName());
        if (config instanceof AbstractConfiguration) {
            ((AbstractConfiguration) config).removeAppender(appender.getName());
        }
        context.updateLoggers();
        appender.stop();
    }

    int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    String await(int mark, String regex, long timeoutMillis) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int i = Math.max(0, mark);
            while (true) {
                for (; i < lines.size(); i++) {
                    if (pattern.matcher(lines.get(i)).find()) {
                        return lines.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            StringBuilder message = new StringBuilder("No console line matching /" + regex + "/ within "
                    + timeoutMillis + " ms after line " + mark + ". Lines since then (at most the last 40):");
            for (int j = Math.max(Math.max(0, mark), lines.size() - 40); j < lines.size(); j++) {
                message.append('\n').append(lines.get(j));
            }
            throw new AssertionError(message.toString());
        }
    }

    private void add(String text) {
        synchronized (lines) {
            for (String line : text.split("\r?\n", -1)) {
                lines.add(line);
            }
            // The printed text ends with a line break: drop the empty piece after it.
            if (text.endsWith("\n")) {
                lines.remove(lines.size() - 1);
            }
            lines.notifyAll();
        }
    }

    /** Keeps the lines Log4j prints, formatted as on the console. */
    private final class Lines extends AbstractAppender {

        private final PatternLayout layout;

        Lines(String name, PatternLayout layout) {
            super(name, null, layout, true, Property.EMPTY_ARRAY);
            this.layout = layout;
        }

        @Override
        public void append(LogEvent event) {
            add(layout.toSerializable(event));
        }
    }

    /** java.util.logging records to Log4j: SEVERE as ERROR, WARNING as WARN, INFO as INFO. */
    private static final class JulToLog4j extends Handler {

        private final Formatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            LogManager.getLogger(name).log(level(record.getLevel()), formatter.formatMessage(record), record.getThrown());
        }

        private static Level level(java.util.logging.Level level) {
            int value = level.intValue();
            if (value >= java.util.logging.Level.SEVERE.intValue()) {
                return Level.ERROR;
            }
            if (value >= java.util.logging.Level.WARNING.intValue()) {
                return Level.WARN;
            }
            if (value >= java.util.logging.Level.INFO.intValue()) {
                return Level.INFO;
            }
            return value >= java.util.logging.Level.CONFIG.intValue() ? Level.DEBUG : Level.TRACE;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
