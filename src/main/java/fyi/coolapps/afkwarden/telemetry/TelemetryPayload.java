package fyi.coolapps.afkwarden.telemetry;

import fyi.coolapps.afkwarden.util.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/** The facts of one telemetry report and the JSON body made from them. */
public final class TelemetryPayload {

    private TelemetryPayload() { }

    /** Filled on the main thread by the plug-in; each field becomes the JSON key of its name. */
    public static final class Facts {
        public String id;
        public String pluginVersion;
        public String serverSoftware;
        public String minecraftVersion;
        public String javaVersion;
        public String osName;
        public String osArch;
        public int serverPort;
        public int playersOnline;
        public int playersMax;
        public int players24h;
        public String language;
        public String licenseTier;
        public String licenseProvider;
        public String licenseKeyId;
        public long uptimeMinutes;
        public int ranks;
        public int ranksActive;
        public boolean luckperms;
        public boolean essentials;
        public boolean placeholderapi;
    }

    /* Written field by field rather than by reflection, so the body holds exactly these keys in
     * this order whatever else Facts may gain. */
    static String json(Facts f) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", f.id);
        o.put("pluginVersion", f.pluginVersion);
        o.put("serverSoftware", f.serverSoftware);
        o.put("minecraftVersion", f.minecraftVersion);
        o.put("javaVersion", f.javaVersion);
        o.put("osName", f.osName);
        o.put("osArch", f.osArch);
        o.put("serverPort", f.serverPort);
        o.put("playersOnline", f.playersOnline);
        o.put("playersMax", f.playersMax);
        o.put("players24h", f.players24h);
        o.put("language", f.language);
        o.put("licenseTier", f.licenseTier);
        o.put("licenseProvider", f.licenseProvider);
        o.put("licenseKeyId", f.licenseKeyId);
        o.put("uptimeMinutes", f.uptimeMinutes);
        o.put("ranks", f.ranks);
        o.put("ranksActive", f.ranksActive);
        o.put("luckperms", f.luckperms);
        o.put("essentials", f.essentials);
        o.put("placeholderapi", f.placeholderapi);
        return Json.write(o);
    }
}
