/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.configuration;

/** A configuration text that cannot be read (a YAML syntax error, or no map at the top). */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
