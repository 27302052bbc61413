/*
 * Parses and writes JSON with a recursive-descent parser. parse makes one instance holding the
 * text and a cursor i; value dispatches on the next character to object, array, string, the
 * literals or number, and each of these advances i past what it reads. Malformed input surfaces as
 * IllegalArgumentException or IndexOutOfBoundsException, and parse turns both into null, as it
 * does for trailing text. The str, integer and obj helpers read typed fields from a parsed map and
 * accept a null map. write renders maps, lists and scalars back to text and quotes anything else
 * through its toString.
 */
package fyi.coolapps.afkwarden.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small JSON reader and writer: objects as maps, arrays as lists, integers as Long. */
public final class Json {

    private final String s;
    /**
     * Cursor into s. Each reader method leaves it just past what it consumed, so the order of
     * calls fixes the position.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** The object the text holds, or null when the text is not exactly one JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object v = parse(text);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** The value the text holds (a map, list, string, number, boolean), or null for bad text. */
    public static Object parse(String text) {
        if (text == null) return null;
        try {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            // After the value and any trailing white space, the cursor must sit at the end: "{} x"
            // gives null rather than the first object.
            return p.i == text.length() ? v : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The string at key, or null when absent or not a string. */
    public static String str(Map<String, Object> o, String key) {
        Object v = o == null ? null : o.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** The whole number at key, or null when absent or not a whole number. */
    public static Long integer(Map<String, Object> o, String key) {
        Object v = o == null ? null : o.get(key);
        // Only Long counts. number() returns Double for fractions, exponents and integers beyond
        // long range, so 1.0 or 1e3 give null here.
        return v instanceof Long ? (Long) v : null;
    }

    /** The object at key, or null when absent or not an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> o, String key) {
        Object v = o == null ? null : o.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    public static String write(Object v) {
        StringBuilder out = new StringBuilder();
        write(v, out);
        return out.toString();
    }

    private static void write(Object v, StringBuilder out) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            out.append(v);
        } else if (v instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                // Keys go through String.valueOf, so a key 7 is written as "7" and a null key as
                // "null".
                quote(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
                if (it.hasNext()) out.append(',');
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            List<?> list = (List<?>) v;
            for (int k = 0; k < list.size(); k++) {
                if (k > 0) out.append(',');
                write(list.get(k), out);
            }
            out.append(']');
        } else {
            // Anything else, strings included, is written as the quoted text of its toString.
            quote(v.toString(), out);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    /**
     * Skips only space, tab, CR and LF.
     */
    private void space() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    private Object value() {
        space();
        // On empty or all-space text charAt throws here, which parse turns into null.
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals match by prefix only, so "trueX" reads true; the caller then fails on the X, as
        // parse does when i falls short of the length.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        // Anything else goes to number(), which rejects what does not fit the number pattern.
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> o = new LinkedHashMap<>();
        // Steps over the opening brace, which value() has only looked at.
        i++;
        space();
        if (s.charAt(i) == '}') { i++; return o; }
        while (true) {
            space();
            if (s.charAt(i) != '"') throw new IllegalArgumentException("key expected");
            String key = string();
            space();
            expect(':');
            // A repeated key overwrites the earlier value and keeps the first key's place in the
            // LinkedHashMap.
            o.put(key, value());
            space();
            // After a comma the loop demands a key, so a trailing comma, as in {"a":1,}, fails
            // with "key expected".
            if (s.charAt(i) == ',') { i++; continue; }
            expect('}');
            return o;
        }
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<>();
        i++;
        space();
        if (s.charAt(i) == ']') { i++; return a; }
        while (true) {
            // A trailing comma, as in [1,], fails inside value(): the ']' reaches number() and is
            // rejected there.
            a.add(value());
            space();
            if (s.charAt(i) == ',') { i++; continue; }
            expect(']');
            return a;
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        i++;
        while (true) {
            // The post-increment reads the character and moves past it. Running off the end
            // without a closing quote throws, and parse returns null.
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw new IllegalArgumentException("control character in string");
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                // Reads exactly four hex digits. A character outside the basic plane arrives as
                // two escapes and is appended as two chars.
                case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: throw new IllegalArgumentException("bad escape");
            }
        }
    }

    private Number number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(start, i);
        if (!t.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw new IllegalArgumentException("bad number");
        }
        // Plain integers become Long. One past the long range, such as 9223372036854775808,
        // overflows parseLong and is returned as a Double instead.
        if (t.matches("-?[0-9]+")) {
            try {
                return Long.parseLong(t);
            } catch (NumberFormatException tooBig) {
                return Double.parseDouble(t);
            }
        }
        return Double.parseDouble(t);
    }

    private void expect(char c) {
        if (s.charAt(i) != c) throw new IllegalArgumentException(c + " expected");
        i++;
    }
}
