package fyi.coolapps.afkwarden.license;

/** The editions a license can bring. */
public enum Tier {
    FREE("free", "Free"),
    PRO("pro", "Pro"),
    PRO_LIFETIME("pro_lifetime", "Pro (lifetime)");

    private final String id;
    private final String displayName;

    Tier(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** The id stored in license.json and carried by signed keys. */
    public String id() {
        return id;
    }

    /** The name shown to people. */
    public String displayName() {
        return displayName;
    }

    public boolean isPro() {
        return this != FREE;
    }

    /** The tier of an id, or null for an unknown one. */
    public static Tier ofId(String id) {
        for (Tier t : values()) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }
}
