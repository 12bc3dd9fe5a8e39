package com.soltefen.mobile.parser;

/**
 * An event parser over JSON bytes, which reports positions instead of building values, so a
 * caller can match keys byte-wise and decode only what it keeps.
 */
public interface JsonParser {

    /**
     * Parses the single JSON value that starts at startOffset (whitespace around it allowed).
     *
     * @throws IllegalArgumentException when the bytes are not valid JSON
     */
    void parse(byte[] data, int startOffset, JsonParserHandler handler);

    enum ValueType {
        OBJECT(false),
        ARRAY(false),
        STRING(true),
        NUMBER(true),
        BOOLEAN(true),
        NULL(true);

        private final boolean value;

        ValueType(boolean value) {
            this.value = value;
        }

        /**
         * True for scalars (string, number, boolean, null), false for containers.
         */
        public boolean isValue() {
            return value;
        }

        /**
         * The Java value of the raw text of a value of this type: a String with its escapes
         * decoded, a Long (or a Double when not integral; the text itself when it is no longer a
         * number after truncation), a Boolean, or null. A container's text is returned as is.
         */
        public Object convert(String raw) {
            switch (this) {
                case STRING:
                    return unescape(raw);
                case NUMBER:
                    try {
                        return Long.parseLong(raw);
                    } catch (NumberFormatException e) {
                        try {
                            return Double.parseDouble(raw);
                        } catch (NumberFormatException e2) {
                            return raw;
                        }
                    }
                case BOOLEAN:
                    return Boolean.valueOf(raw);
                case NULL:
                    return null;
                default:
                    return raw;
            }
        }

        private static String unescape(String raw) {
            if (raw == null || raw.indexOf('\\') < 0) {
                return raw;
            }
            StringBuilder sb = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\' || i + 1 >= raw.length()) {
                    sb.append(c);
                    continue;
                }
                char e = raw.charAt(++i);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 < raw.length()) {
                            try {
                                sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                                i += 4;
                                break;
                            } catch (NumberFormatException ignored) {
                                // kept as written
                            }
                        }
                        sb.append('\\').append(e);
                        break;
                    default:
                        // \" \\ \/
                        sb.append(e);
                }
            }
            return sb.toString();
        }
    }
}
