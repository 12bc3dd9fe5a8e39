/*
 * Connects Dart code to the static Glassbox SDK over the "glassbox_flutter_plugin" method channel.
 * onAttachedToEngine must run first, because it sets the context, main-thread handler, channel and
 * dp ratio that every later path uses. onMethodCall turns Dart calls into SDK calls. The SDK
 * callback objects send session events and clse updates back to Dart on the main thread.
 * externalFlutterEngine asks Dart for its render tree and builds native views from it.
 */
package com.soltefen.plugin.glassbox_flutter_plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltefen.mobile.FlutterEngineProvider;
import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.StartupSettings;
import com.soltefen.mobile.exceptions.GlassboxRecordingException;
import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.utils.Action;
import com.raltevo.android.vhbuildertools.VHBuilder;

import io.flutter.embedding.android.GBUtils;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlassboxFlutterPlugin  implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware  {
    /**
     * Held weakly; get() may return null, which handleOnStart rejects and which optOut and optIn
     * pass through unchanged.
     */
    private WeakReference<Context> context = new WeakReference<>(null);

    private WeakReference<Activity> activityCtx = new WeakReference<>(null);
    private static final String TAG = "GlassboxPluginReport";
    private MethodChannel channel;
    /**
     * Created in onAttachedToEngine on the application's main looper; every SDK-to-Dart channel
     * call is posted through it so the channel is used on the platform thread.
     */
    private Handler mainThreadHandler;

    /**
     * Registered with the SDK on attach, on start and on startFromInternalModule so it can map a
     * view to its Flutter bridge.
     */
    private FlutterEngineProvider engineProvider = new FlutterEngineProvider(){
        @Override
        public ExternalFlutterEngine getFlutterBridge(View view) {
            return GBUtils.getFlutterBridge(view);
        }
    };

    /**
     * Pixels per dp, derived on attach from display metrics; on a density of 2.75 it equals 2.75.
     */
    private  float dpToPxRatio;
    private ExternalFlutterEngine externalFlutterEngine = new ExternalFlutterEngine() {
        @Override
        public View buildNativeViewTree(Map<String, Object> renderTree, float pixelRatio, float zoom) {
            // The builder receives dpToPxRatio for both scale arguments, not the pixelRatio and
            // zoom passed in.
            return VHBuilder.getInstance().buildFromMap(renderTree, dpToPxRatio, dpToPxRatio);
        }

        @Override
        public View getFlutterRenderSurface(View view) {
            return GBUtils.getRenderSurface(view);
        }

        @Override
        public void getRenderTree(com.soltefen.mobile.Glassbox.ExternalPlatformEngine.Callback callback) {
            // Runs the request directly when already on the main thread, otherwise ahead of queued
            // messages. A Dart error passes through, notImplemented becomes an error with all
            // three fields "notImplemented", and success passes the result through.
            runOnUIThread(mainThreadHandler, new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("getFlutterRenderTree", null, new MethodChannel.Result() {
                        @Override
                        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                            callback.error(errorCode,errorMessage,errorDetails);

                        }

                        @Override
                        public void notImplemented() {
                            callback.error("notImplemented","notImplemented","notImplemented");
                        }

                        @Override
                        public void success(@Nullable Object result) {
                            callback.success(result);

                        }


                    });
                }
            });
        }
    };

    /**
     * Receives each new clse value from the SDK and forwards it to Dart as "onClseUpdate"; null
     * becomes an empty string so Dart always gets a string.
     */
    private final Action<String, Void> onClseUpdate = new Action<String, Void>() {
        @Override
        public Void apply(String clse) {
            clse = clse == null ? "" : clse;
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("clse", clse);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onClseUpdate", arguments);
                }
            });
            return null;
        }
    };

    /**
     * Each SDK session event is posted to the main thread and sent to Dart under its own method
     * name. Only warnings stay native and are logged.
     */
    private final SessionCallback sessionCallback = new SessionCallback() {
        @Override
        public void onSessionExcluded(String reason, Map<String, Object> config) {
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("reason", reason);
            resultData.put("configuration", config);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionExcluded", resultData);
                }
            });
        }

        @Override
        public void onSessionStarted(final Map<String, Object> params) {
            // The clse callback is set only once a session starts, so later clse changes reach
            // Dart. Any failure here is logged and the Dart notification is skipped.
            try {
                Glassbox.setClseCallback(onClseUpdate);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("sessionStarted", params);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "error sending: " + e.getMessage());
            }
        }

        @Override
        public void onConfigurationUpdated(final Map<String, Object> params) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("configurationUpdated", params);
                }
            });
        }

        @Override
        public void onSessionFailed(final Throwable throwable) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the localized message crosses the channel, not the throwable itself.
                    channel.invokeMethod("sessionFailedWithError", throwable.getLocalizedMessage());
                }
            });
        }

        @Override
        public void onSessionInitialized() {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionInitialized", null);
                }
            });
        }

        @Override
        public void onSessionStopped() {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionStopped", null);
                }
            });
        }

        @Override
        public void onSessionWarning(String msg) {
            Log.w(TAG, String.format("onSessionWarning %s", msg));
        }
    };

    /**
     * The type is matched case-insensitively, so "AppsFlyer" selects the AppsFlyer tokens. Missing
     * or unknown types throw IllegalArgumentException, which leaves onMethodCall before it
     * replies.
     */
    private Map<String, String> getIntegrationTokens(MethodCall call) {
        if (call.arguments == null || call.argument("type") == null) {
            throw new IllegalArgumentException("getIntegrationTokens function must contain integration type as arg");
        }

        String type = ((String) call.argument("type")).toLowerCase();
        switch (type) {
            case "appsflyer":
                return Glassbox.integrationTokens(Glassbox.INTEGRATION_APPSFLYER);
            case "crashlytics":
                return Glassbox.integrationTokens(Glassbox.INTEGRATION_CRASHLYTICS);
            default:
                throw new IllegalArgumentException("invalid integration type: " + type);
        }
    }

    /**
     * Requires a map argument with appid and url, plus a live application context. Optional keys
     * default to false for internalConfigurationPolicy and hybridMode, null for cuid and empty for
     * screensToExclude. Non-string entries in the exclusion list are dropped, so ["home", 3]
     * becomes ["home"].
     */
    private void handleOnStart(MethodCall call){
        if (call.arguments == null) {
            throw new IllegalArgumentException("start function must contain url and appid args");
        }
        Map<String, Object> map = call.arguments();
        if (!map.containsKey("appid")) {
            throw new IllegalArgumentException("args n start must contain appid");
        }
        if (!map.containsKey("url")) {
            throw new IllegalArgumentException("args n start must contain url");
        }

        final Context context = this.context.get();
        if (context == null) {
            throw new IllegalArgumentException("App context is required to start glassbox plugin");
        }

        String appId = (String) map.get("appid");
        String reportingUrl = (String) map.get("url");
        boolean useInternalConfigPolicy = map.containsKey("internalConfigurationPolicy") ?
                (Boolean) map.get("internalConfigurationPolicy") : false;
        boolean isHybridMode = map.containsKey("hybridMode") ?
                (Boolean) map.get("hybridMode") : false;
        String cuid = map.containsKey("cuid") ?
                (String) map.get("cuid") : null;
        List<String> screensToExclude = new ArrayList<>();
        if (map.containsKey("screensToExclude") &&
                map.get("screensToExclude") instanceof Collection<?>) {
            Collection<?> list = (Collection<?>) map.get("screensToExclude");
            for (Object item : list) {
                if (item instanceof String)
                    screensToExclude.add((String) item);
            }
        }
        try {

            // The activity may be null here if the plugin has not been attached to one yet.
            StartupSettings.StartupSettingsBuilder builder = StartupSettings.StartupSettingsBuilder.aSettingsBuilder()
                    .withApplicationCtx(context)
                    .withActivityCtx((activityCtx.get()))
                    .withReportUrl(reportingUrl)
                    .withExecutionParams(GBUtils.getExecutionParams())
                    .withAppId(appId)
                    .withSDKType("Flutter");

            if (isHybridMode)
                builder.hybridMode();

            if (cuid != null)
                builder.withCuid(cuid);

            if (useInternalConfigPolicy)
                builder.setInternalConfigurationPolicy();


            if (!screensToExclude.isEmpty())
                builder.withScreensToExclude(screensToExclude);

            // The callback and provider are registered before start, so they are in place when
            // start begins the session.
            Glassbox.setSessionCallback(sessionCallback);
            Glassbox.setFlutterEngineProvider(engineProvider);
            Glassbox.start(builder.build());

        } catch (GlassboxRecordingException e) {
            // Only this exception type is caught and logged, so the "start" reply is still "Yes".
            Log.e(TAG, "Failed to Glassbox SDK start", e);
        }
    }

    /**
     * eventParams is optional; when it is absent, null is passed to the SDK.
     */
    private void handleReportCustomEvent(MethodCall call) {
        if (call.arguments == null) {
            throw new IllegalArgumentException("args in reportCustomEvent can't be empty");
        }

        Map<String, Object> map = call.arguments();
        if (!map.containsKey("eventName")) {
            throw new IllegalArgumentException("args in reportCustomEvent must contain eventName");
        }

        String eventName = (String) map.get("eventName");
        Map<String, String> eventParams = (Map<String, String>) map.get("eventParams");
        Glassbox.reportCustomEvent(eventName, eventParams);
    }

    /**
     * A missing delayMs defaults to 0; SDK failures are logged and not reported to Dart.
     */
    private void handleStartScreen(MethodCall call) {
        String screenName = call.argument("screenName");
        Integer delayMsInt = call.argument("delayMs");
        Integer delayMs = delayMsInt != null ? delayMsInt : 0;
        try {
            Glassbox.startScreen(screenName, delayMs);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start screen " + screenName + " with delay "  + delayMs, e);
        }
    }

    /**
     * Same case-insensitive type mapping as getIntegrationTokens, returning readiness instead of
     * tokens.
     */
    private boolean isIntegrationTokensReady(MethodCall call) {
        String type = call.argument("type");
        if (type == null) {
            throw new IllegalArgumentException("isIntegrationTokensReady function must contain integration type as arg");
        }

        type = type.toLowerCase();
        switch (type) {
            case "appsflyer":
                return Glassbox.isIntegrationTokensReady(Glassbox.INTEGRATION_APPSFLYER);
            case "crashlytics":
                return Glassbox.isIntegrationTokensReady(Glassbox.INTEGRATION_CRASHLYTICS);
            default:
                throw new IllegalArgumentException("invalid integration type: " + type);
        }
    }

    private boolean startTrackingWebViewFromActivity(Activity activity){
        return startTrackingWebViewUnderView(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search from the given view, stopping at the first WebView the SDK accepts. If
     * tracking a WebView throws, the search goes on into its children and then its siblings.
     * Returns false when nothing was tracked.
     */
    private boolean startTrackingWebViewUnderView(View v) {
        if (v instanceof WebView) {
            try {
                Glassbox.trackView(v);
                Log.i(TAG, "Successfully started to track view " + v);
                return true;
            } catch (GlassboxRecordingException e) {
                Log.e(TAG, "Failed to track view", e);
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                boolean found = startTrackingWebViewUnderView(viewGroup.getChildAt(i));
                if (found)
                    return found;
            }
        }

        return false;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Order matters: the handler and dp ratio both derive from this context.
        context = new WeakReference<Context>(flutterPluginBinding.getApplicationContext());
        mainThreadHandler = new Handler(context.get().getMainLooper());
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "glassbox_flutter_plugin");
        channel.setMethodCallHandler(this);
        dpToPxRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, DeviceFactory.getDisplayMetrics(context.get()));

        // Registers execution params and the engine provider at attach time, ahead of any "start"
        // call.
        Glassbox.setExecutionParams(GBUtils.getExecutionParams());
        Glassbox.setFlutterEngineProvider(engineProvider);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls that finish without an exception reply through result; the "Yes" replies carry no
        // outcome beyond that.
        switch (call.method) {
            case "start":
                handleOnStart(call);
                result.success("Yes");
                break;
            case "stop":
                Glassbox.stop();
                result.success("Yes");
                break;
            case "optOut":
                Glassbox.optOut(context.get());
                result.success("Yes");
                break;
            case "optIn":
                Glassbox.optIn(context.get());
                result.success("Yes");
                break;
            case "isStarted":
                result.success(Glassbox.isStarted());
                break;
            case "generateSessionLink":
                result.success(Glassbox.generateSessionLink());
                break;
            case "reportCustomEvent":
                handleReportCustomEvent(call);
                result.success("Yes");
                break;
            case "sessionId":
                result.success(Glassbox.getSessionId());
                break;
            case "integrationTokens":
                result.success(getIntegrationTokens(call));
                break;
            case "isIntegrationTokensReady":
                result.success(isIntegrationTokensReady(call));
                break;
            case "clse":
                result.success(Glassbox.getClse());
                break;
            case "pauseSession":
                Glassbox.pauseSession();
                result.success("Yes");
                break;
            case "resumeSession":
                Glassbox.resumeSession();
                result.success("Yes");
                break;
            case "startTrackingWebView":
                // Replies "Yes" whether or not an activity is present or a WebView was found.
                if (activityCtx != null && activityCtx.get() != null) {
                    startTrackingWebViewFromActivity(activityCtx.get());
                }
                result.success("Yes");
                break;
            case "endScreen":
                Glassbox.endScreen();
                result.success("Yes");
                break;
            case "startScreen":
                handleStartScreen(call);
                result.success("Yes");
                break;
            case "startFromInternalModule":
                // Registers all four hooks without calling Glassbox.start.
                Glassbox.setExecutionParams(GBUtils.getExecutionParams());
                Glassbox.setFlutterEngineProvider(engineProvider);
                Glassbox.setSessionCallback(sessionCallback);
                Glassbox.setClseCallback(onClseUpdate);
                result.success("Yes");
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Does nothing if either argument is null. Off the main thread, postAtFrontOfQueue makes r run
     * before already queued messages.
     */
    public void runOnUIThread(Handler mainHandler, Runnable r) {
        if (mainHandler == null || r == null)
            return;
        if (isOnUiThread()) {
            r.run();
        } else {
            mainHandler.postAtFrontOfQueue(r);
        }
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    public ExternalFlutterEngine getExternalFlutterEngine(){
        return externalFlutterEngine;
    }
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        // Replaced on attach and reattach; the detach methods leave the old weak reference in
        // place.
        this.activityCtx = new WeakReference<Activity>(activityPluginBinding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only stops Dart calls from reaching this handler; the SDK registrations stay in place.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activityCtx = new WeakReference<Activity>(activityPluginBinding.getActivity());
    }
}
