package com.soltefen.mobile.processor;

import android.text.TextUtils;

import com.soltefen.mobile.common.NameUtils;

/**
 * Selectors scope a view rule to a screen. A view described on a screen carries the selector of
 * that screen; a rule with a "selector" applies only to views whose selector is the same.
 */
public final class SelectorBuilder {

    private SelectorBuilder() {
    }

    /**
     * The normalized screen name; null for a null or empty name (no screen scope).
     */
    public static String buildSelector(String screenName) {
        return TextUtils.isEmpty(screenName) ? null : NameUtils.normalize(screenName);
    }
}
