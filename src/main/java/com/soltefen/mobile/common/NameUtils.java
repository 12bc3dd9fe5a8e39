package com.soltefen.mobile.common;

import android.app.Activity;

import com.soltefen.mobile.GlassboxDisplayable;

import java.util.Locale;

/**
 * Screen names: how they are compared and how an activity is named.
 */
public final class NameUtils {

    private NameUtils() {
    }

    /**
     * Trimmed and lower-cased, so "LoginActivity " and "loginactivity" name the same screen.
     * Idempotent; null stays null.
     */
    public static String normalize(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The display name of a GlassboxDisplayable activity, else its class's simple name.
     */
    public static String getActivityName(Activity activity) {
        if (activity == null) {
            return null;
        }
        return activity instanceof GlassboxDisplayable ? ((GlassboxDisplayable) activity).displayName() : activity.getClass().getSimpleName();
    }
}
