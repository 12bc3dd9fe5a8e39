package com.soltefen.mobile.model.factory;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DeviceFactory {

    private DeviceFactory() {
    }

    /**
     * The display metrics (size in pixels, density) the context's resources use; null without a
     * context.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        Resources resources = context.getResources();
        return resources == null ? null : resources.getDisplayMetrics();
    }
}
