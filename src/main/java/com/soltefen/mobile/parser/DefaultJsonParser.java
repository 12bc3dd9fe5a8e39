/*
 * Checks one JSON value in a byte array and reports its keys and values to a handler by offset,
 * without building objects. parse makes a new Cursor for each call, so position, line and nesting
 * counts are never shared between calls. The Cursor methods form a recursive descent. value
 * dispatches on the first byte to object, array, string, literal or number, and object and array
 * call value again for each member. Each scanner moves pos past what it accepts and throws the
 * IllegalArgumentException made by error at the first byte that breaks the grammar.
 */
package com.soltefen.mobile.parser;

/**
 * A strict, non-building JSON parser over bytes (RFC 8259). UTF-8 multi-byte sequences never
 * contain the ASCII bytes the grammar uses, so the bytes are scanned as they are. Stateless: one
 * instance may parse on several threads.
 */
public class DefaultJsonParser implements JsonParser {

    /** Containers nested deeper than this are rejected as malformed, instead of overflowing the stack. */
    public static final int MAX_NESTING = 512;

    @Override
    public void parse(byte[] data, int startOffset, JsonParserHandler handler) {
        Cursor c = new Cursor(data, startOffset, handler);
        c.skipWhitespace();
        c.value(-1, 0);
        c.skipWhitespace();
        // Only whitespace may follow the value, up to the end of the whole array; for example, "1
        // 2" fails here after reading 1.
        if (c.pos < data.length) {
            throw c.error("unexpected content after the value");
        }
    }

    private static final class Cursor {
        final byte[] data;
        final JsonParserHandler handler;
        int pos;
        /**
         * Counted only in skipWhitespace. Strings reject raw control characters and other tokens
         * hold no newline, so every '\n' in valid input is whitespace.
         */
        int line = 1;
        /**
         * The depth of containers currently open: enter raises it, and each normal return of
         * object or array lowers it.
         */
        int nesting;

        Cursor(byte[] data, int pos, JsonParserHandler handler) {
            this.data = data;
            this.pos = pos;
            this.handler = handler;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Malformed JSON at offset " + pos + " (line " + line + "): " + message);
        }

        void skipWhitespace() {
            while (pos < data.length) {
                byte b = data[pos];
                if (b == '\n') {
                    line++;
                } else if (b != ' ' && b != '\t' && b != '\r') {
                    return;
                }
                pos++;
            }
        }

        byte peek() {
            if (pos >= data.length) {
                throw error("unexpected end");
            }
            return data[pos];
        }

        void expect(char ch) {
            if (peek() != ch) {
                throw error("expected '" + ch + "'");
            }
            pos++;
        }

        /**
         * Parses one value; keyOffset is -1 for a value without a key (root or array element).
         */
        void value(int keyOffset, int keyLength) {
            byte b = peek();
            int start = pos;
            JsonParser.ValueType type;
            int valueOffset;
            int valueLength;
            if (b == '{') {
                // A container is announced before its members are parsed, so the handler gets the
                // bracket with length 1 and then the nested events. A scalar is announced only
                // after it is scanned, once its length is known.
                handler.onValueStart(JsonParser.ValueType.OBJECT, data, start, 1, line);
                object();
                type = JsonParser.ValueType.OBJECT;
                valueOffset = start;
                valueLength = pos - start;
            } else if (b == '[') {
                handler.onValueStart(JsonParser.ValueType.ARRAY, data, start, 1, line);
                array();
                type = JsonParser.ValueType.ARRAY;
                valueOffset = start;
                valueLength = pos - start;
            } else {
                // Taken before scanning, so a scalar's event carries the line it starts on.
                int startLine = line;
                if (b == '"') {
                    string();
                    type = JsonParser.ValueType.STRING;
                    valueOffset = start + 1;
                    // Both quotes are dropped: "ab" at offset 10 leaves pos at 14, giving offset
                    // 11 and length 14 - 10 - 2 = 2.
                    valueLength = pos - start - 2;
                } else if (b == 't') {
                    literal("true");
                    type = JsonParser.ValueType.BOOLEAN;
                    valueOffset = start;
                    valueLength = pos - start;
                } else if (b == 'f') {
                    literal("false");
                    type = JsonParser.ValueType.BOOLEAN;
                    valueOffset = start;
                    valueLength = pos - start;
                } else if (b == 'n') {
                    literal("null");
                    type = JsonParser.ValueType.NULL;
                    valueOffset = start;
                    valueLength = pos - start;
                } else if (b == '-' || (b >= '0' && b <= '9')) {
                    number();
                    type = JsonParser.ValueType.NUMBER;
                    valueOffset = start;
                    valueLength = pos - start;
                } else {
                    throw error("unexpected character '" + (char) b + "'");
                }
                handler.onValueStart(type, data, valueOffset, valueLength, startLine);
            }
            // Fires after the value and all its nested events, so a keyed container's end comes
            // after its members' ends.
            if (keyOffset >= 0) {
                handler.onValueEnd(type, data, keyOffset, keyLength, valueOffset, valueLength);
            }
        }

        void object() {
            enter();
            expect('{');
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                // The empty case returns early, so it must undo enter itself.
                nesting--;
                return;
            }
            while (true) {
                skipWhitespace();
                // A trailing comma, as in {"a":1,}, arrives here with '}' and fails as a missing
                // key.
                if (peek() != '"') {
                    throw error("expected a key");
                }
                int keyStart = pos;
                string();
                int keyOffset = keyStart + 1;
                int keyLength = pos - keyStart - 2;
                handler.onKey(data, keyOffset, keyLength);
                skipWhitespace();
                expect(':');
                skipWhitespace();
                value(keyOffset, keyLength);
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    nesting--;
                    return;
                }
            }
        }

        void array() {
            enter();
            expect('[');
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                nesting--;
                return;
            }
            while (true) {
                skipWhitespace();
                // A trailing comma, as in [1,], reaches value with ']' and fails as an unexpected
                // character.
                value(-1, 0);
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    nesting--;
                    return;
                }
            }
        }

        void enter() {
            // Depth 512 is still accepted; the 513th nested bracket throws, which keeps the
            // recursion bounded.
            if (++nesting > MAX_NESTING) {
                throw error("nested too deep");
            }
        }

        /**
         * Moves past a string, quotes included.
         */
        void string() {
            expect('"');
            while (true) {
                byte b = peek();
                pos++;
                if (b == '"') {
                    return;
                }
                if (b == '\\') {
                    byte e = peek();
                    pos++;
                    if (e == 'u') {
                        for (int i = 0; i < 4; i++) {
                            // Character.digit on the widened byte accepts only 0-9, a-f and A-F;
                            // UTF-8 bytes are negative and give -1.
                            if (Character.digit(peek(), 16) < 0) {
                                throw error("bad unicode escape");
                            }
                            pos++;
                        }
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw error("bad escape");
                    }
                } else if ((b & 0xff) < 0x20) {
                    throw error("control character in string");
                }
            }
        }

        void literal(String word) {
            for (int i = 0; i < word.length(); i++) {
                if (peek() != word.charAt(i)) {
                    throw error("expected " + word);
                }
                pos++;
            }
        }

        void number() {
            if (peek() == '-') {
                pos++;
            }
            // A leading 0 stands alone: in 01 only the 0 is taken, and the 1 is left for the
            // caller, which rejects it.
            if (peek() == '0') {
                pos++;
            } else {
                digits();
            }
            // The bounds are checked here directly instead of through peek, because a number may
            // end at the last byte of the array.
            if (pos < data.length && data[pos] == '.') {
                pos++;
                digits();
            }
            if (pos < data.length && (data[pos] == 'e' || data[pos] == 'E')) {
                pos++;
                // Tracing -0.5e+3: the scan takes '-' and '0', then '.' and the digit 5, then 'e',
                // the sign and the digit 3, ending with pos after the 3. A bare 1. or 1e fails in
                // digits.
                if (peek() == '+' || peek() == '-') {
                    pos++;
                }
                digits();
            }
        }

        void digits() {
            int start = pos;
            while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                pos++;
            }
            if (pos == start) {
                throw error("expected a digit");
            }
        }
    }
}
