package com.soltefen.mobile.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headers and body of one side (request or response) of an HTTP exchange.
 */
public class HttpPayload {

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;

    public HttpPayload(Map<String, ? extends List<String>> headers, byte[] body) {
        if (headers != null) {
            for (Map.Entry<String, ? extends List<String>> e : headers.entrySet()) {
                if (e.getKey() != null) {
                    List<String> values = this.headers.get(e.getKey());
                    if (values == null) {
                        values = new ArrayList<>();
                        this.headers.put(e.getKey(), values);
                    }
                    if (e.getValue() != null) {
                        values.addAll(e.getValue());
                    }
                }
            }
        }
        this.body = body;
    }

    /**
     * Never null. Names are matched ignoring case ("content-type" finds "Content-Type"), as HTTP
     * says; each value is a {@code List<String>}.
     */
    public Map<String, List<String>> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    /**
     * May be null: no body.
     */
    public byte[] getBody() {
        return body;
    }
}
