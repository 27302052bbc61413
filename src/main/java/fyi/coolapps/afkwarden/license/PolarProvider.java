/*
 * Checks Polar license keys by POSTing a JSON body from body(key) to the activate, validate and
 * deactivate endpoints through the injected transport. Each call returns early when the build has
 * no Polar configuration. A transport failure or a no-answer response (see isNotAnAnswer) becomes
 * unknown, and other non-2xx statuses become refusals coded from the status and the detail
 * wording. A 2xx body goes to map, which checks organization, benefit id (giving the tier), key
 * status and expiry. An activation that maps to a refusal is released again with deactivate.
 */
package fyi.coolapps.afkwarden.license;

import fyi.coolapps.afkwarden.BuildInfo;
import fyi.coolapps.afkwarden.util.Http;
import fyi.coolapps.afkwarden.util.Json;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Polar customer-portal license keys, activation model.
 *
 * Every call is pinned to the build's organization, and an answer for a different product maps to
 * wrong-product. A response that carries no usable answer (5xx, rate limit, redirect or an
 * unparseable body) maps to unknown, just like a dropped connection. The API's own wording tells an
 * activation-limit or missing-activation refusal from anything else.
 */
public final class PolarProvider implements LicenseProvider {
    public static final String ID = "polar";
    public static final String BASE = "https://api.polar.sh/v1/customer-portal/license-keys";

    private final BuildInfo build;
    private final Http.Transport http;
    private final String base;
    private final Map<String, String> headers;

    public PolarProvider(BuildInfo build, Http.Transport http, String userAgent) {
        this(build, http, userAgent, BASE);
    }

    public PolarProvider(BuildInfo build, Http.Transport http, String userAgent, String base) {
        this.build = build;
        this.http = http;
        // Only one trailing slash is dropped, so ".../license-keys/" becomes ".../license-keys"
        // and base + "/activate" has a single slash.
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.headers = Http.jsonHeaders(userAgent);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Answer activate(String key, String label) {
        if (!build.polarConfigured()) {
            return Answer.refused("not-configured", null);
        }
        Map<String, Object> body = body(key);
        // A null label is sent as an empty string rather than JSON null.
        body.put("label", label == null ? "" : label);
        Http.Response resp;
        try {
            resp = http.send("POST", base + "/activate", headers, Json.write(body));
        } catch (Http.Failure f) {
            return Answer.unknown("network-error");
        }
        // The body is parsed before the status is examined. A null parse result counts as no
        // answer even on a 4xx, so a refusal is only reported when the body is an object.
        Map<String, Object> json = Json.parseObject(resp.body);
        if (isNotAnAnswer(resp.status, json)) {
            return Answer.unknown("server-error");
        }
        // At this point the status is below 500 and is neither 3xx nor 429, so this is mostly a
        // 4xx.
        if (resp.status / 100 != 2) {
            String msg = detail(json, key);
            // Limit wording is checked before the status code. For example, a 403 whose message
            // says "limit" maps to activation-limit, not key-disabled, and the message is dropped.
            if (atLimit(msg)) {
                return Answer.refused("activation-limit", null);
            }
            return Answer.refused(refusalCode(resp.status), msg);
        }
        // In the activate response the top-level id is the new activation, and the key sits under
        // "license_key". Validate instead passes its whole body to map.
        String activationId = Json.str(json, "id");
        if (activationId == null || activationId.trim().isEmpty()) {
            return Answer.unknown("server-error");
        }
        Answer mapped = map(Json.obj(json, "license_key"), activationId);
        // A fresh activation for a key that fails map (wrong product, revoked, missing status) is
        // released so it does not hold a slot. Deactivate's error code is ignored, and the refusal
        // is still returned.
        if (!mapped.ok) {
            deactivate(key, activationId);
        }
        return mapped;
    }

    @Override
    public Answer validate(String key, String activationId) {
        if (!build.polarConfigured()) {
            return Answer.refused("not-configured", null);
        }
        Map<String, Object> body = body(key);
        body.put("activation_id", activationId == null ? "" : activationId);
        Http.Response resp;
        try {
            resp = http.send("POST", base + "/validate", headers, Json.write(body));
        } catch (Http.Failure f) {
            return Answer.unknown("network-error");
        }
        Map<String, Object> json = Json.parseObject(resp.body);
        if (isNotAnAnswer(resp.status, json)) {
            return Answer.unknown("server-error");
        }
        if (resp.status / 100 != 2) {
            String msg = detail(json, key);
            // A 404 whose message mentions an activation or instance becomes activationMissing, so
            // callers can tell a vanished activation from a bad key. mentionsActivation rejects
            // limit wording, so such messages still reach the atLimit branch.
            if (resp.status == 404 && mentionsActivation(msg)) {
                return Answer.activationMissing(refusalCode(resp.status), msg);
            }
            if (atLimit(msg)) {
                return Answer.refused("activation-limit", null);
            }
            return Answer.refused(refusalCode(resp.status), msg);
        }
        // The caller's activationId is kept, because the validate body is treated as the
        // license-key object itself.
        return map(json, activationId);
    }

    /**
     * Releases the activation slot. A 404 is success: a slot that is already gone is the goal.
     */
    @Override
    public String deactivate(String key, String activationId) {
        // A null return means success and a string is an error code. With nothing to release, the
        // call succeeds without a request.
        if (!build.polarConfigured() || activationId == null || activationId.isEmpty()) {
            return null;
        }
        Map<String, Object> body = body(key);
        body.put("activation_id", activationId);
        Http.Response resp;
        try {
            resp = http.send("POST", base + "/deactivate", headers, Json.write(body));
        } catch (Http.Failure f) {
            return "network-error";
        }
        // Only 2xx and 404 succeed. Any other status, including 3xx and 429, is "server-error",
        // and the body is never read.
        if (resp.status / 100 == 2 || resp.status == 404) {
            return null;
        }
        return "server-error";
    }

    private Map<String, Object> body(String key) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The key goes through LicenseKeys.normalize, so every endpoint sees the same spelling.
        body.put("key", LicenseKeys.normalize(key));
        body.put("organization_id", build.polarOrganizationId);
        return body;
    }

    private Answer map(Map<String, Object> licenseKey, String activationId) {
        // A missing status means the body cannot be judged, so the result is unknown rather than a
        // refusal.
        if (licenseKey == null || Json.str(licenseKey, "status") == null) {
            return Answer.unknown("server-error");
        }
        String org = Json.str(licenseKey, "organization_id");
        // An absent organization_id is accepted. Only a different one is refused.
        if (org != null && !org.equals(build.polarOrganizationId)) {
            return Answer.refused("wrong-product", null);
        }
        String benefit = Json.str(licenseKey, "benefit_id");
        Tier tier;
        // An empty configured benefit id never matches, so an unconfigured tier cannot be granted.
        // Lifetime is tested first and wins if both ids are equal. An absent or unmatched benefit
        // is wrong-product.
        if (benefit != null && !build.polarLifetimeBenefitId.isEmpty()
                && benefit.equals(build.polarLifetimeBenefitId)) {
            tier = Tier.PRO_LIFETIME;
        } else if (benefit != null && !build.polarSubscriptionBenefitId.isEmpty()
                && benefit.equals(build.polarSubscriptionBenefitId)) {
            tier = Tier.PRO;
        } else {
            return Answer.refused("wrong-product", null);
        }
        // The status is trimmed and lowercased, so " Granted" passes. Any status other than
        // granted or revoked is reported as key-disabled.
        String status = Json.str(licenseKey, "status").trim().toLowerCase(Locale.ROOT);
        if (!status.equals("granted")) {
            return Answer.refused(status.equals("revoked") ? "key-revoked" : "key-disabled", null);
        }
        // A lifetime key gets no expiry even when expires_at is present. A Pro expiry is null when
        // absent or unparseable.
        Long expiry = tier == Tier.PRO_LIFETIME ? null : instant(Json.str(licenseKey, "expires_at"));
        return Answer.valid(activationId, tier, expiry);
    }

    /**
     * True when the response carries no entitlement verdict: a 5xx, a rate limit, a redirect, or a
     * body that is not a JSON object.
     */
    static boolean isNotAnAnswer(int status, Map<String, Object> body) {
        // status / 100 == 3 covers 300 to 399. These checks run before any 2xx test.
        return status >= 500 || status == 429 || status / 100 == 3 || body == null;
    }

    /**
     * For example, 403 gives key-disabled, 422 gives key-format, and a 404 without activation
     * wording gives activation-refused.
     */
    private static String refusalCode(int status) {
        if (status == 403) {
            return "key-disabled";
        }
        if (status == 422) {
            return "key-format";
        }
        return "activation-refused";
    }

    @SuppressWarnings("unchecked")
    static String detail(Map<String, Object> json, String key) {
        if (json == null) {
            return null;
        }
        String msg = null;
        Object detail = json.get("detail");
        if (detail instanceof String) {
            msg = (String) detail;
        } else if (detail instanceof List && !((List<Object>) detail).isEmpty()
                && ((List<Object>) detail).get(0) instanceof Map) {
            msg = Json.str((Map<String, Object>) ((List<Object>) detail).get(0), "msg");
        }
        if (msg == null) {
            msg = Json.str(json, "error");
        }
        return LicenseKeys.scrub(Http.sanitize(msg), key);
    }

    static boolean mentionsActivation(String msg) {
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        // Limit messages are excluded so an activation-limit refusal is not read as a missing
        // activation.
        return !atLimit(lower) && (lower.contains("activation") || lower.contains("instance"));
    }

    static boolean atLimit(String msg) {
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        // This is a case-insensitive substring match. For example, "Key only allows 3 activations"
        // is true.
        return lower.contains("limit") || lower.contains("only allows");
    }

    /**
     * Tries three forms in turn: "2030-01-01T00:00:00Z" via Instant, an offset form such as
     * "...+02:00" via OffsetDateTime, then "2030-01-01 00:00:00" read as UTC after the space
     * becomes 'T'. Anything else yields null.
     */
    static Long instant(String iso) {
        if (iso == null || iso.trim().isEmpty()) {
            return null;
        }
        String s = iso.trim();
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                try {
                    return LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
                } catch (DateTimeParseException e3) {
                    return null;
                }
            }
        }
    }
}
