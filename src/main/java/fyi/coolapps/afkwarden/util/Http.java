/*
 * Wraps HTTP behind the Transport interface so callers can swap the network for another
 * implementation. live() builds the real transport: it opens an HttpURLConnection, applies
 * time-outs and headers, writes an optional UTF-8 body, and returns the status with the body text
 * read through readAll. Any IOException or RuntimeException becomes a checked Failure named after
 * the exception class, so callers handle one error type. jsonHeaders builds the header map for a
 * JSON request, and sanitize shortens server text before it is shown.
 */
package fyi.coolapps.afkwarden.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The HTTP calls of license, telemetry and updates, behind one replaceable transport. */
public final class Http {

    /**
     * Both time-outs are in milliseconds. HttpURLConnection waits indefinitely by default, so
     * without them a stalled server could block the calling thread.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    static final int READ_TIMEOUT_MILLIS = 15_000;
    /** The longest server text {@link #sanitize} keeps. */
    static final int MAX_SHOWN = 200;

    /**
     * Only static members, so no instance is ever made.
     */
    private Http() { }

    /** Sends one request. */
    public interface Transport {
        /**
         * A null body means a request without one; live() opens the output stream only when body
         * is non-null.
         */
        Response send(String method, String url, Map<String, String> headers, String body) throws Failure;
    }

    /** A status and the body text. */
    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** The request could not be made or no answer came back. */
    public static final class Failure extends Exception {
        public Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A transport over HttpURLConnection with time-outs. */
    public static Transport live() {
        return (method, url, headers, body) -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Redirects are not followed, so a 3xx answer comes back as its own status instead
                // of a request to another location.
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                // At 400 or above the body sits in the error stream, and getInputStream would
                // throw there. getErrorStream can return null when there is no body, which becomes
                // an empty string.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                return new Response(status, in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // The message is only the exception's simple name, such as SocketTimeoutException,
                // so neither the URL nor any server text lands in it; the cause keeps the details.
                throw new Failure(e.getClass().getSimpleName(), e);
            } finally {
                // disconnect runs on success and failure alike; c is still null only if opening
                // the URL itself failed.
                if (c != null) c.disconnect();
            }
        };
    }

    /** The headers of a JSON request. */
    public static Map<String, String> jsonHeaders(String userAgent) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", "application/json");
        h.put("Accept", "application/json");
        h.put("User-Agent", userAgent);
        return h;
    }

    /** Server text made safe to show: control characters become spaces, at most 200 characters. Null stays null. */
    public static String sanitize(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        // The loop stops once 200 characters are kept, so long text is never copied whole. For
        // example, 250 characters keep 200, and then "..." is appended.
        for (int k = 0; k < text.length() && out.length() < MAX_SHOWN; k++) {
            char c = text.charAt(k);
            out.append(Character.isISOControl(c) ? ' ' : c);
        }
        // Comparing lengths tells whether the text was cut. trim then removes spaces at either
        // end, including those made from control characters: "\nok\n" gives "ok".
        return out.length() < text.length() ? out.append("...").toString().trim() : out.toString().trim();
    }

    /**
     * Reads the stream to its end and closes it through try-with-resources, even when a read
     * fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, so the loop ends there.
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
