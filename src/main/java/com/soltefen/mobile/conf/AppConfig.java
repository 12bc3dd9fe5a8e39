package com.soltefen.mobile.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's own recorder settings (from the start settings, e.g. "isHybridMode"), read
 * with a default.
 */
public class AppConfig {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Stores a value; null removes the key.
     */
    public AppConfig set(String key, Object value) {
        if (key != null) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
        return this;
    }

    /**
     * The value under key, or def when the key is missing or its value is not of def's class.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = key == null ? null : values.get(key);
        if (value == null || (def != null && !def.getClass().isInstance(value))) {
            return def;
        }
        return (T) value;
    }
}
