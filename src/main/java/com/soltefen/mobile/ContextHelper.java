package com.soltefen.mobile;

import android.app.Application;

/**
 * Keeps the application the recorder was started with. It is set by Glassbox.start before any
 * plugin or placeholder view needs a context.
 */
public final class ContextHelper {

    private static volatile Application applicationObject;

    private ContextHelper() {
    }

    public static Application getApplicationObject() {
        return applicationObject;
    }

    public static void setApplicationObject(Application application) {
        applicationObject = application;
    }
}
