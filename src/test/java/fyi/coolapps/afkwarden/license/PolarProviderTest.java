package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import fyi.coolapps.afkwarden.BuildInfo;
import fyi.coolapps.afkwarden.util.Http;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The store's statuses and bodies as answers. The ids are made up and no response grants anything. */
class PolarProviderTest {

    static final String KEY = "AWPRO-0f0e0d0c-0b0a-4908-8706-050403020100";

    final List<String> urls = new ArrayList<>();
    int status;
    /** The body the transport answers with; null makes it fail. */
    String body;

    PolarProvider provider(String benefit) {
        BuildInfo build = new BuildInfo("1", "org-made-up", benefit, "", "", Collections.<String>emptySet(), "", "");
        return new PolarProvider(build, (method, url, headers, text) -> {
            urls.add(url.substring(url.lastIndexOf('/')));
            if (body == null) throw new Http.Failure("refused", null);
            return new Http.Response(status, body);
        }, "test", "http://127.0.0.1:9/v1/");
    }

    /** The answer of activate as "ok definitive code text", and of validate after " | " where it differs. */
    String both(int status, String body) {
        this.status = status;
        this.body = body;
        String a = shown(provider("b").activate(KEY, "label"));
        String v = shown(provider("b").validate(KEY, "act-1"));
        return a.equals(v) ? a : a + " | " + v;
    }

    static String shown(Answer a) {
        assertEquals(Tier.FREE, a.tier);
        return a.ok + " " + a.definitive + " " + a.reasonCode + (a.reasonText == null ? "" : " " + a.reasonText)
                + (a.activationMissing ? " missing" : "");
    }

    static String detail(String text) {
        return "{\"detail\":\"" + text + "\"}";
    }

    @Test
    void responsesWithoutVerdictAreUnknown() {
        assertEquals("false false network-error", both(0, null));
        for (int s : new int[] {500, 503, 429, 301, 302}) assertEquals("false false server-error", both(s, detail("Not found")));
        // Bodies that are no JSON object; a 2xx without an activation id, or without the license's status.
        for (String b : new String[] {"<html>", "[]", "{\"license_key\":{}}"}) assertEquals("false false server-error", both(200, b));
        assertEquals("false false server-error", both(403, "not json"));
        assertEquals("[/activate, /validate]", urls.subList(0, 2).toString());
    }

    @Test
    void refusalsByStatusAndWording() {
        assertEquals("false true key-disabled Off", both(403, detail("Off")));
        assertEquals("false true key-format bad", both(422, "{\"detail\":[{\"msg\":\"bad\"}]}"));
        assertEquals("false true activation-refused No", both(400, "{\"error\":\"No\"}"));
        // Limit wording wins over the status and its text is not passed on.
        assertEquals("false true activation-limit", both(403, detail("Activation limit reached")));
        assertEquals("false true activation-limit", both(404, detail("Key only allows 3 activations")));
        // Only a 404 naming the activation, on validate, says that it is gone.
        assertEquals("false true activation-refused Activation not found | false true activation-refused "
                + "Activation not found missing", both(404, detail("Activation not found")));
        assertEquals("false true activation-refused Not found", both(404, detail("Not found")));
        // The key is masked out of the server's words.
        assertEquals("false true key-disabled Key " + LicenseKeys.mask(KEY) + " off", both(403, detail("Key " + KEY + " off")));
    }

    @Test
    void licensesNotGrantedForThisProductAreRefused() {
        String wrong = "false true wrong-product";
        assertEquals(wrong, shown(validate("{\"status\":\"granted\",\"organization_id\":\"other\",\"benefit_id\":\"b\"}")));
        assertEquals(wrong, shown(validate("{\"status\":\"granted\",\"benefit_id\":\"other\"}")));
        assertEquals("false true key-revoked", shown(validate("{\"status\":\" Revoked \",\"benefit_id\":\"b\"}")));
        assertEquals("false true key-disabled", shown(validate("{\"status\":\"disabled\",\"benefit_id\":\"b\"}")));
        // A refused activation frees the slot it just took.
        urls.clear();
        body = "{\"id\":\"act-9\",\"license_key\":{\"status\":\"revoked\",\"benefit_id\":\"b\"}}";
        assertEquals("false true key-revoked", shown(provider("b").activate(KEY, "label")));
        assertEquals("[/activate, /deactivate]", urls.toString());
    }

    Answer validate(String body) {
        this.status = 200;
        this.body = body;
        return provider("b").validate(KEY, "act-1");
    }

    @Test
    void deactivateTreatsGoneAsReleased() {
        PolarProvider p = provider("b");
        body = "";
        status = 404;
        assertNull(p.deactivate(KEY, "act-1"));
        status = 500;
        assertEquals("server-error", p.deactivate(KEY, "act-1"));
        body = null;
        assertEquals("network-error", p.deactivate(KEY, "act-1"));
    }
}
