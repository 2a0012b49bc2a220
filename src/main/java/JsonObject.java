/*
 * Parses a JSON object text into a table of member values in one recursive pass over the string,
 * then answers typed lookups by member name. A one-element int array carries the read position
 * through read, readValue, readString and the small scanners, so each call leaves the cursor just
 * past what it consumed. Objects become JsonObject, arrays JsonArray, strings String, true and
 * false Boolean, and numbers Integer, Long or Double. Any syntax error surfaces as
 * IllegalArgumentException carrying the position.
 */
import java.util.Hashtable;

/**
 *  A JSON object parsed from a server answer. The parser also builds the
 *  nested objects and arrays; null members are left out.
 */
public final class JsonObject {
    /**
     * Member name to parsed value; it never holds null, since read skips null members.
     */
    private final Hashtable values = new Hashtable();

    /**
     * Used by readValue for nested objects, which read then fills in place.
     */
    private JsonObject() {
    }

    /**
     *  Parses a JSON object text; a malformed text throws IllegalArgumentException.
     */
    public JsonObject(String text) {
        // Shared cursor: every helper advances pos[0], so the caller sees how far each piece
        // reached.
        int[] pos = new int[1];
        read(text, pos, this);
        // Only whitespace may follow the closing brace; for "{} x" the cursor stops at 3 and the
        // constructor throws.
        skipSpace(text, pos);
        if (pos[0] < text.length()) {
            throw new IllegalArgumentException("JSON: text after the object at " + pos[0]);
        }
    }

    public final int getInt(String key, int defaultValue) {
        Object value = this.values.get(key);
        // Integer values return as they are and Double values are truncated toward zero, so 2.9
        // gives 2; a Long, string, missing or other value gives defaultValue.
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }
        return value instanceof Double ? ((Double)value).intValue() : defaultValue;
    }

    public final String getString(String key, String defaultValue) {
        Object value = this.values.get(key);
        // Any stored value comes back through toString, so numbers and booleans are returned as
        // text, such as "42".
        return value == null ? defaultValue : value.toString();
    }

    public final JsonArray getArray(String key) {
        Object value = this.values.get(key);
        return value instanceof JsonArray ? (JsonArray)value : null;
    }

    private static JsonObject read(String s, int[] pos, JsonObject object) {
        expect(s, pos, '{');
        // An empty object "{}" skips the member loop.
        if (!next(s, pos, '}')) {
            do {
                skipSpace(s, pos);
                // readString expects the cursor on the opening quote, so each member name is
                // checked for it here.
                if (pos[0] >= s.length() || s.charAt(pos[0]) != '"') {
                    throw new IllegalArgumentException("JSON: name expected at " + pos[0]);
                }
                String key = readString(s, pos);
                expect(s, pos, ':');
                Object value = readValue(s, pos);
                // A JSON null is not stored, so lookups of it give their default; a repeated name
                // overwrites the earlier value.
                if (value != null) {
                    object.values.put(key, value);
                }
            } while (next(s, pos, ','));
            expect(s, pos, '}');
        }
        return object;
    }

    private static Object readValue(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) {
            throw new IllegalArgumentException("JSON: unexpected end");
        }
        char c = s.charAt(pos[0]);
        if (c == '{') {
            return read(s, pos, new JsonObject());
        }
        if (c == '[') {
            JsonArray array = new JsonArray();
            // readValue has only looked at '[' without consuming it, so the cursor steps past it
            // here.
            pos[0]++;
            if (!next(s, pos, ']')) {
                do {
                    // A JSON null element is kept as a null entry, which JsonArray.getObject
                    // returns as null.
                    array.items.addElement(readValue(s, pos));
                } while (next(s, pos, ','));
                expect(s, pos, ']');
            }
            return array;
        }
        if (c == '"') {
            return readString(s, pos);
        }
        // Literals match by prefix only, so "trueX" reads true and leaves "X" for the caller to
        // reject.
        String[] words = {"true", "false", "null"};
        Object[] wordValues = {Boolean.TRUE, Boolean.FALSE, null};
        for (int i = 0; i < words.length; i++) {
            if (s.startsWith(words[i], pos[0])) {
                pos[0] += words[i].length();
                return wordValues[i];
            }
        }
        int start = pos[0];
        // Collects any run of number characters; their order is checked only by the parse below,
        // and an empty run from an unexpected character fails there too.
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        String number = s.substring(start, pos[0]);
        try {
            if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
                return Double.valueOf(number);
            }
            long whole = Long.parseLong(number);
            // Whole numbers that fit an int become Integer, larger ones Long: "42" gives an
            // Integer, "3000000000" a Long.
            return whole == (int)whole ? (Object)new Integer((int)whole) : new Long(whole);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("JSON: value expected at " + start);
        }
    }

    private static String readString(String s, int[] pos) {
        StringBuffer out = new StringBuffer();
        int i = pos[0] + 1;
        try {
            char c;
            // Reads from just past the opening quote; running off the end throws from charAt and
            // is reported below as a bad string.
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    // An escape letter outside b, f, n, r, t and u is kept as itself, which covers
                    // the escaped quote, backslash and slash.
                    int escape = "bfnrt".indexOf(c);
                    if (escape >= 0) {
                        c = "\b\f\n\r\t".charAt(escape);
                    } else if (c == 'u') {
                        // Takes exactly four hex digits as one char; bad digits throw
                        // NumberFormatException, caught below.
                        c = (char)Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    }
                }
                out.append(c);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JSON: bad string at " + pos[0]);
        }
        // Leaves the cursor just past the closing quote.
        pos[0] = i;
        return out.toString();
    }

    private static void skipSpace(String s, int[] pos) {
        // Every char up to and including the space, control chars among them, counts as
        // whitespace.
        while (pos[0] < s.length() && s.charAt(pos[0]) <= ' ') {
            pos[0]++;
        }
    }

    /**
     * Consumes c after optional whitespace and reports whether it was there; otherwise the cursor
     * stays on the non-matching char.
     */
    private static boolean next(String s, int[] pos, char c) {
        skipSpace(s, pos);
        if (pos[0] < s.length() && s.charAt(pos[0]) == c) {
            pos[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String s, int[] pos, char c) {
        if (!next(s, pos, c)) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos[0]);
        }
    }
}
