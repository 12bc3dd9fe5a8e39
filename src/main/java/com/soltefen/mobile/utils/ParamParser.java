package com.soltefen.mobile.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads parameters from query strings and form-encoded bodies.
 */
public final class ParamParser {

    private static final byte AMPERSAND = '&';
    private static final byte EQUALS = '=';

    private ParamParser() {
    }

    /**
     * Name-value pairs of a query string ("a=1&b=x%20y", a leading '?' allowed), URL-decoded as
     * UTF-8. A name without '=' gets an empty value, empty names are skipped and the last of
     * duplicate names wins. Never null; empty for null or empty input.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return pairs;
        }
        String q = query.charAt(0) == '?' ? query.substring(1) : query;
        for (String part : q.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = decode(eq < 0 ? part : part.substring(0, eq));
            String value = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!name.isEmpty()) {
                pairs.put(name, value);
            }
        }
        return pairs;
    }

    /**
     * The raw (not decoded) value of the first "name=" parameter of a form-encoded payload, where
     * the name starts the payload or follows '&', up to the next '&' or the end, cut to maxSize
     * bytes. Never null: empty when the name is absent or its value is empty.
     */
    public static byte[] extractValue(byte[] payload, byte[] name, int maxSize) {
        if (payload == null || name == null || name.length == 0) {
            return new byte[0];
        }
        int start = 0;
        while (start + name.length < payload.length) {
            if (ByteArrayUtils.regionMatches(payload, name, start, name.length) && payload[start + name.length] == EQUALS) {
                int valueStart = start + name.length + 1;
                int valueEnd = valueStart;
                while (valueEnd < payload.length && payload[valueEnd] != AMPERSAND) {
                    valueEnd++;
                }
                int end = Math.min(valueEnd, valueStart + Math.max(maxSize, 0));
                return Arrays.copyOfRange(payload, valueStart, end);
            }
            // on to the start of the next parameter
            while (start < payload.length && payload[start] != AMPERSAND) {
                start++;
            }
            start++;
        }
        return new byte[0];
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // a stray '%' leaves the text as it came
            return s;
        }
    }
}
