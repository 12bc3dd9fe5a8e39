/*
 * An immutable snapshot of the startup options, filled through StartupSettingsBuilder and frozen
 * by build. The activity is held only weakly, so the settings do not keep it alive. The exclusion
 * list is copied into an unmodifiable list, so later builder calls cannot change settings already
 * built. Recorder reads sdkType for the Flutter check, hybridMode to configure hybrid recording,
 * and appId for every report.
 */
package com.soltefen.mobile;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a session is started with. Glassbox.start checks that the context, the app id and the
 * report URL are present.
 */
public class StartupSettings {

    private final Context applicationCtx;
    /**
     * The activity may be collected while the session runs, and then the getter returns null.
     */
    private final WeakReference<Activity> activityCtx;
    private final String reportUrl;
    /**
     * Kept as a plain Object; the generic builder setter accepts any type without recording it.
     */
    private final Object executionParams;
    private final String appId;
    /**
     * Recorder treats the session as Flutter only when this equals "Flutter", ignoring case.
     */
    private final String sdkType;
    private final boolean hybridMode;
    private final String cuid;
    private final boolean internalConfigurationPolicy;
    private final List<String> screensToExclude;

    private StartupSettings(StartupSettingsBuilder builder) {
        applicationCtx = builder.applicationCtx;
        // A WeakReference is created even for a null activity, and its get then returns null.
        activityCtx = new WeakReference<>(builder.activityCtx);
        reportUrl = builder.reportUrl;
        executionParams = builder.executionParams;
        appId = builder.appId;
        sdkType = builder.sdkType;
        hybridMode = builder.hybridMode;
        cuid = builder.cuid;
        internalConfigurationPolicy = builder.internalConfigurationPolicy;
        // A builder used for several builds gives each settings object its own copy of the list.
        screensToExclude = Collections.unmodifiableList(new ArrayList<>(builder.screensToExclude));
    }

    public Context getApplicationCtx() {
        return applicationCtx;
    }

    /**
     * The activity shown when the session was started, or null.
     */
    public Activity getActivityCtx() {
        return activityCtx.get();
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public Object getExecutionParams() {
        return executionParams;
    }

    public String getAppId() {
        return appId;
    }

    public String getSdkType() {
        return sdkType;
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    public String getCuid() {
        return cuid;
    }

    /**
     * When set, the recorder's built-in configuration is used instead of the report server's.
     */
    public boolean isInternalConfigurationPolicy() {
        return internalConfigurationPolicy;
    }

    public List<String> getScreensToExclude() {
        return screensToExclude;
    }

    public static final class StartupSettingsBuilder {
        private Context applicationCtx;
        private Activity activityCtx;
        private String reportUrl;
        private Object executionParams;
        private String appId;
        /**
         * Defaults to "Android"; withSDKType(null) replaces it with null.
         */
        private String sdkType = "Android";
        private boolean hybridMode;
        private String cuid;
        private boolean internalConfigurationPolicy;
        private final List<String> screensToExclude = new ArrayList<>();

        /**
         * Instances come only from aSettingsBuilder.
         */
        private StartupSettingsBuilder() {
        }

        public static StartupSettingsBuilder aSettingsBuilder() {
            return new StartupSettingsBuilder();
        }

        public StartupSettingsBuilder withApplicationCtx(Context context) {
            applicationCtx = context;
            return this;
        }

        public StartupSettingsBuilder withActivityCtx(Activity activity) {
            activityCtx = activity;
            return this;
        }

        public StartupSettingsBuilder withReportUrl(String url) {
            reportUrl = url;
            return this;
        }

        public <T> StartupSettingsBuilder withExecutionParams(T params) {
            executionParams = params;
            return this;
        }

        public StartupSettingsBuilder withAppId(String id) {
            appId = id;
            return this;
        }

        public StartupSettingsBuilder withSDKType(String type) {
            sdkType = type;
            return this;
        }

        /**
         * No method clears this flag once it is set.
         */
        public StartupSettingsBuilder hybridMode() {
            hybridMode = true;
            return this;
        }

        public StartupSettingsBuilder withCuid(String id) {
            cuid = id;
            return this;
        }

        public StartupSettingsBuilder setInternalConfigurationPolicy() {
            internalConfigurationPolicy = true;
            return this;
        }

        /**
         * Appends rather than replaces: repeated calls accumulate, duplicates are kept, and null
         * is ignored.
         */
        public StartupSettingsBuilder withScreensToExclude(List<String> screens) {
            if (screens != null) {
                screensToExclude.addAll(screens);
            }
            return this;
        }

        /**
         * No field is checked here; a missing context, app id or URL still builds.
         */
        public StartupSettings build() {
            return new StartupSettings(this);
        }
    }
}
