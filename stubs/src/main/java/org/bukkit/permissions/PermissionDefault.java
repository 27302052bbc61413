/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.permissions;

/** Who has a permission that was not granted explicitly. */
public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    /** The value for a sender who is (or is not) an operator. */
    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case OP:
                return op;
            case NOT_OP:
                return !op;
            default:
                return false;
        }
    }

    /** Reads a plugin.yml {@code default:} value: true, false, op, not op (also notop, !op); null if unknown. */
    public static PermissionDefault getByName(String name) {
        String n = name.trim().toLowerCase(java.util.Locale.ROOT).replace(" ", "").replace("_", "");
        switch (n) {
            case "true":
                return TRUE;
            case "false":
                return FALSE;
            case "op":
                return OP;
            case "notop":
            case "!op":
                return NOT_OP;
            default:
                return null;
        }
    }
}
