package com.soltefen.mobile.common;

public final class Strings {

    private Strings() {
    }

    /**
     * A new builder holding the text ("null" for null).
     */
    public static StringBuilder builder(String text) {
        return new StringBuilder().append(text);
    }
}
