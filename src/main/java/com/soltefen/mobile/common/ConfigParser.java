package com.soltefen.mobile.common;

import com.soltefen.mobile.config.ConfigNode;

/**
 * Reads the loosely typed values of the masking configuration. Values arrive from JSON, so a mode
 * may be a Long, a Double ("3.0" once turned into text) or a string.
 */
public class ConfigParser {

    public static final String MODE_KEY = "mode";
    /** The mode a platform section without a valid "mode" gets, as MaskingManager's seed. */
    public static final int DEFAULT_MODE = 2;

    private static final ConfigParser INSTANCE = new ConfigParser();

    public static ConfigParser getInstance() {
        return INSTANCE;
    }

    /**
     * The "mode" of the platform section, DEFAULT_MODE when missing or not an integral number.
     */
    public int getDefaultMode(ConfigNode platform) {
        return parseMode(String.valueOf(platform.getValue(MODE_KEY, (Object) null)), DEFAULT_MODE);
    }

    /**
     * An integral number ("3", "3.0") gives its value; anything else, "null" included, gives
     * fallback.
     */
    public int parseMode(String raw, int fallback) {
        return parseInt(raw, fallback);
    }

    /**
     * As parseMode, with 0 as fallback.
     */
    public int parseMaskStrategy(String raw) {
        return parseInt(raw, 0);
    }

    public boolean parseExcludeOnSwipe(Object value) {
        return parseBoolean(value);
    }

    public boolean parseResolveOverMasking(Object value) {
        return parseBoolean(value);
    }

    /**
     * A number or numeric string; anything else gives dflt.
     */
    public double parseRatio(Object value, double dflt) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    /**
     * A Boolean, or a string read with Boolean.parseBoolean; null and anything else give false.
     */
    private static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    private static int parseInt(String raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            double d = Double.parseDouble(raw.trim());
            if (Double.isInfinite(d) || d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) {
                return fallback;
            }
            return (int) d;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
