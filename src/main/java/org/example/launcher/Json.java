/*
 * Converts between JSON text and plain Java values with a hand-written recursive-descent parser
 * and writer. parse hands the text to a Parser that walks it with one cursor, picks the kind of
 * each value from its first character, and recurses through objects and arrays; parse then
 * requires that only whitespace follows. write walks maps, iterables, numbers, booleans and nulls
 * recursively and quotes anything else by its toString. The str, num, list and map readers share
 * get, which turns a non-map source into null, so a missing level yields the fallback rather than
 * an exception.
 */
package org.example.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON: objects become {@code Map<String, Object>} (in their
 * order), arrays {@code List<Object>}, numbers {@code Long} or {@code Double}.
 * The readers take any object and answer the default for a missing key, a
 * null or a non-map, so calls can be chained.
 */
public final class Json {

    private Json() {}

    /** Parses any JSON value; throws IllegalArgumentException on text that is not JSON. */
    public static Object parse(String text) {
        // The cursor starts at 0, and value() skips any leading whitespace itself.
        var parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        // Without this check "1 2" or "{}x" would parse as their first value alone; trailing
        // whitespace passes because skipSpace runs first.
        if (parser.at < text.length()) throw parser.error("trailing text");
        return value;
    }

    /** Parses a JSON object; throws IllegalArgumentException on anything else. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String text) {
        // Valid JSON that is not an object, such as "[1]" or "3", falls through to the exception;
        // the cast holds because the parser only builds maps with String keys.
        if (parse(text) instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new IllegalArgumentException("not a JSON object");
    }

    /** One JSON object of alternating keys and values, as text. */
    public static String of(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are taken only while a value follows the key, so an odd trailing key is dropped:
        // of("a", 1, "b") gives {"a":1}. A repeated key keeps its first position but takes the
        // last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return write(map);
    }

    public static String write(Object value) {
        var out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    public static String str(Object from, String key, String fallback) {
        Object value = get(from, key);
        // Numbers and booleans come back as text, so a value 42 read with str gives "42"; objects,
        // arrays and JSON null give the fallback.
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : fallback;
    }

    public static long num(Object from, String key, long fallback) {
        // longValue truncates a Double: 2.9 gives 2.
        return get(from, key) instanceof Number n ? n.longValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object from, String key) {
        // An absent or non-list value gives an immutable empty list, so callers must not add to
        // the result in that case.
        return get(from, key) instanceof List<?> l ? (List<Object>) l : List.of();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object from, String key) {
        return get(from, key) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static Object get(Object from, String key) {
        // instanceof is false for null, so nested calls such as map(map(x, "a"), "b") never throw.
        return from instanceof Map<?, ?> map ? map.get(key) : null;
    }

    private static void write(Object value, StringBuilder out) {
        // Maps are tested before Iterable; keys always go through String.valueOf and quote, so any
        // key becomes a JSON string.
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (var entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean || value == null) {
            // StringBuilder.append(Object) writes null as null and numbers and booleans by
            // toString, e.g. 3L as 3 and 1.5 as 1.5.
            out.append(value);
        } else {
            // Every other value, such as a String or a Path, becomes a JSON string of its
            // toString.
            quote(value.toString(), out);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control characters below space become four-hex-digit escapes, e.g.
                    // char 1 is written as backslash u0001; everything from space upward,
                    // including non-ASCII, passes through as is.
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    private static final class Parser {
        private final String text;
        /**
         * Index of the next unread character; every reading method advances it past what it
         * consumed, and error() reports it as the position.
         */
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            // Empty or all-whitespace input ends here.
            if (at >= text.length()) throw error("unexpected end");
            char c = text.charAt(at);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                default:
                    // A minus or digit starts a number; the literals are matched as prefixes, so
                    // "trueish" reads true and leaves "ish" to fail as trailing text or a missing
                    // separator.
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
                    if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
                    if (text.startsWith("null", at)) { at += 4; return null; }
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Steps over the opening brace, which value() has already seen.
            at++;
            skipSpace();
            // Only an immediately empty object closes here; after a comma a closing brace fails as
            // "expected a key".
            if (peek() == '}') { at++; return map; }
            while (true) {
                skipSpace();
                if (peek() != '"') throw error("expected a key");
                String key = string();
                skipSpace();
                expect(':');
                // A duplicate key overwrites the earlier value but keeps the first key's position.
                map.put(key, value());
                skipSpace();
                if (peek() == ',') { at++; continue; }
                expect('}');
                return map;
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            at++;
            skipSpace();
            // After a comma, value() meets the bracket and throws, so a trailing comma is
            // rejected.
            if (peek() == ']') { at++; return list; }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') { at++; continue; }
                expect(']');
                return list;
            }
        }

        private String string() {
            var out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw error("unterminated string");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                // Unescaped characters, including raw newlines, are copied as they are.
                if (c != '\\') { out.append(c); continue; }
                if (at >= text.length()) throw error("unterminated string");
                char e = text.charAt(at++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        // Exactly four characters are read as hex, e.g. 00e9 gives é; a surrogate
                        // pair arrives as two such escapes, whose two chars together form the
                        // character in the Java string.
                        if (at + 4 > text.length()) throw error("bad escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException bad) {
                            throw error("bad escape");
                        }
                        // The cursor moves past the digits only after they parsed.
                        at += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
        }

        private Object number() {
            int start = at;
            if (peek() == '-') at++;
            while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
            String n = text.substring(start, at);
            try {
                // Only a whole-string plain integer becomes a Long: "-7" gives -7L, while "1.0" or
                // "1e3" gives a Double.
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException bad) {
                throw error("bad number " + n);
            }
        }

        private char peek() {
            // Returns NUL at the end, so comparisons such as peek() == ',' simply fail and
            // expect() reports what was missing.
            return at < text.length() ? text.charAt(at) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            // Consumes the character only when it matched.
            at++;
        }

        /**
         * Package-visible so that parse can skip whitespace after the top-level value.
         */
        void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        IllegalArgumentException error(String what) {
            // The position is the cursor at failure: for "1 2" the message is "JSON: trailing text
            // at 2".
            return new IllegalArgumentException("JSON: " + what + " at " + at);
        }
    }
}
