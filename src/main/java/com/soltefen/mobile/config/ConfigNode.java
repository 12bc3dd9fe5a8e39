package com.soltefen.mobile.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.soltefen.mobile.common.ConfigParser;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only view of one object of the recorder's configuration, as parsed from the server's
 * JSON: objects are {@code Map<String, Object>}, arrays are {@code List<Object>}, numbers are Long
 * (integral) or Double, plus String, Boolean and null.
 * <p>
 * Build one with {@link #fromJson(String)} (the server's response body). Every
 * {@link ConfigListener} receives the root node and reads its own keys from it.
 */
public class ConfigNode {

    /**
     * Configuration type ids: the part of the configuration a {@link ConfigListener} reads.
     * 1: sensitive data (masking, "sensitiveData"); 2: snapshot settings; 3: click settings.
     */
    public static final int TYPE_SENSITIVE_DATA = 1;
    public static final int TYPE_SNAPSHOT = 2;
    public static final int TYPE_CLICK = 3;

    /** Read by MaskingManager. */
    public static final Collection<Integer> SUPPORTED_TYPE_IDS = Collections.singletonList(TYPE_SENSITIVE_DATA);
    /** Read by SnapshotProcessor. */
    public static final Collection<Integer> TRACKED_TYPES = Collections.singletonList(TYPE_SNAPSHOT);
    /** Read by ClickTargetResolver. */
    public static final Collection<Integer> CONFIG_KEYS = Collections.singletonList(TYPE_CLICK);

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Map<String, Object> values;

    public ConfigNode(Map<String, ?> values) {
        this.values = values == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Parses a JSON object. Null or blank text gives an empty node.
     *
     * @throws com.google.gson.JsonParseException when the text is not a JSON object
     */
    public static ConfigNode fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ConfigNode(null);
        }
        Map<String, Object> map = GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
        return new ConfigNode(map);
    }

    /**
     * The child object under key, or an empty node when the key is missing or holds no object.
     * Never null.
     */
    @SuppressWarnings("unchecked")
    public ConfigNode getNode(String key) {
        Object value = values.get(key);
        return new ConfigNode(value instanceof Map ? (Map<String, Object>) value : null);
    }

    /**
     * The array under key, or dflt when the key is missing or holds no array.
     */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getCollection(String key, Collection<T> dflt) {
        Object value = values.get(key);
        return value instanceof Collection ? (Collection<T>) value : dflt;
    }

    /**
     * The value under key, or dflt when it is missing or null. A number is converted to the class
     * of a Number default (a JSON 1 read with a Double default gives 1.0); other values are
     * returned as stored, so a caller expecting another type gets a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T dflt) {
        Object value = values.get(key);
        if (value == null) {
            return dflt;
        }
        if (dflt instanceof Number && value instanceof Number && !dflt.getClass().isInstance(value)) {
            return (T) convert((Number) value, dflt.getClass());
        }
        return (T) value;
    }

    /**
     * A number, or a numeric string; anything else gives dflt.
     */
    public float getFloat(String key, float dflt) {
        return (float) ConfigParser.getInstance().parseRatio(values.get(key), dflt);
    }

    /**
     * A number (truncated), or a numeric string; anything else gives dflt.
     */
    public int getInt(String key, int dflt) {
        return (int) ConfigParser.getInstance().parseRatio(values.get(key), dflt);
    }

    /**
     * A Boolean, or a string read with Boolean.parseBoolean; anything else gives dflt.
     */
    public boolean getBoolean(String key, boolean dflt) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return dflt;
    }

    /**
     * Any non-null value as text (a JSON true gives "true"), else dflt.
     */
    public String getString(String key, String dflt) {
        Object value = values.get(key);
        return value == null ? dflt : String.valueOf(value);
    }

    public int size() {
        return values.size();
    }

    /**
     * The parsed object itself (read-only), e.g. to hand the configuration to a callback.
     */
    public Map<String, Object> toMap() {
        return values;
    }

    private static Number convert(Number n, Class<?> target) {
        if (target == Integer.class) {
            return n.intValue();
        } else if (target == Long.class) {
            return n.longValue();
        } else if (target == Double.class) {
            return n.doubleValue();
        } else if (target == Float.class) {
            return n.floatValue();
        } else if (target == Short.class) {
            return n.shortValue();
        } else if (target == Byte.class) {
            return n.byteValue();
        }
        return n;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
