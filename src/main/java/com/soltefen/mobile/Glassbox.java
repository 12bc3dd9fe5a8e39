/*
 * Keeps one process-wide recording session in static fields and takes it through its life. start
 * validates the settings, checks the stored opt-out flag, then under the class lock builds or
 * reuses the Recorder, sets the context, starts the plugin and installs a new Session, and hands
 * startSession to a single worker thread. That thread gets the configuration, builds the pipeline,
 * sets the id and marks the session started, then posts to the UI thread to begin listening for
 * shown activities. Activity, touch, named-screen and custom-event paths each check startedSession
 * and the paused flag before calling the Recorder. stop clears the session and posts the
 * untracking of windows to the UI thread.
 */
package com.soltefen.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.soltefen.mobile.common.NameUtils;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.exceptions.GlassboxRecordingException;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.processor.ViewInspector;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.ui.ActivityTracker;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.Action;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The recorder's facade. A session records the app's screens (activities and named screens),
 * touches and custom events, runs each through the processors off the UI thread and reports it to
 * the report URL. Opting out is kept in the app's preferences.
 */
public final class Glassbox {

    /**
     * An engine of another UI framework (Compose, Flutter) that the recorder asks for its views.
     */
    public interface ExternalPlatformEngine {
        /**
         * The answer of an asynchronous engine call.
         */
        interface Callback {
            void success(Object result);

            void error(String code, String message, Object details);
        }
    }

    /**
     * Type codes for integrationTokens and isIntegrationTokensReady; any other value gets an empty
     * map and is never ready.
     */
    public static final int INTEGRATION_APPSFLYER = 0;
    public static final int INTEGRATION_CRASHLYTICS = 1;
    /**
     * Preference file and key for the opt-out flag; isOptedOut reads it with false as default, so
     * a user who never chose is recorded.
     */
    static final String PREFERENCES = "glassbox";
    static final String OPT_OUT_KEY = "optedOut";

    private static final Logger LOG = LogFactory.getLogger(Glassbox.class);
    /**
     * Registry handed to every Recorder built here; setFlutterEngineProvider registers into the
     * same instance.
     */
    private static final ServiceContext SERVICES = new ServiceContext();
    private static final HybridConfig HYBRID = new HybridConfig();
    /**
     * A single daemon thread: session starts run on it and it is passed to every record and
     * reportCustom call, so its tasks run one at a time in submission order, and it never keeps
     * the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "glassbox-recorder");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These are written from app threads, the UI thread and the worker; volatile lets each thread
     * see the latest value without taking the class lock.
     */
    private static volatile SessionCallback sessionCallback;
    private static volatile Action<String, Void> clseCallback;
    private static volatile Object executionParams;
    private static volatile Recorder recorder;
    private static volatile Session session;
    private static volatile boolean paused;
    private static volatile String clse;
    private static volatile String namedScreen;
    /**
     * Activity in front when the named screen was set, held weakly so a finished activity can be
     * collected; startScreen sets it and onActivityShown reads it, both on the UI thread.
     */
    private static WeakReference<Activity> namedScreenOwner = new WeakReference<>(null);

    /**
     * One session: created by start, started once the configuration is applied.
     */
    static final class Session {
        final StartupSettings settings;
        final Application application;
        final ReportClient client;
        /**
         * Windows that got a touch listener during this session, held weakly so stop can uninstall
         * them without keeping closed windows alive.
         */
        final List<WeakReference<Window>> trackedWindows = new ArrayList<>();
        /**
         * Stored by the worker before started becomes true, so code that sees started also sees
         * the pipeline.
         */
        volatile Recorder.Pipeline pipeline;
        volatile String id;
        /**
         * startedSession checks this flag; until it is set, every public call behaves as if there
         * were no session.
         */
        volatile boolean started;

        Session(StartupSettings settings, Application application) {
            this.settings = settings;
            this.application = application;
            client = new ReportClient(settings.getReportUrl(), settings.getAppId());
        }

        String link() {
            // The report URL, then /sessions/, then the id; callers reach this only once id is
            // set.
            return client.getReportUrl() + "/sessions/" + id;
        }

        boolean excludes(String screen) {
            // A null screen is never excluded; any other name must match an entry of the
            // configured list exactly.
            return screen != null && settings.getScreensToExclude().contains(screen);
        }
    }

    /**
     * Registered with the ActivityTracker only after a session starts, and removed by stop.
     */
    private static final ActivityTracker.Listener ACTIVITY_LISTENER = Glassbox::onActivityShown;

    private static final TouchTracker.Listener TOUCH_LISTENER = new TouchTracker.Listener() {
        @Override
        public void onGesture(Window window, GestureType gesture, TouchPoint first, TouchPoint last) {
            // Gestures before the session has started, after stop, or while paused are dropped.
            Session s = startedSession();
            Recorder r = recorder;
            if (s != null && r != null && !paused) {
                r.record(s, EventType.EventTrigger.Touch, null, window.getDecorView().getRootView(), gesture, first, last, WORKER);
            }
        }
    };

    private Glassbox() {
    }

    /**
     * Starts a session: the settings need a context, an app id and an http(s) report URL. An
     * opted-out user gets onSessionExcluded and no session. Otherwise onSessionInitialized
     * follows, then, off the UI thread, the configuration is fetched and applied
     * (onConfigurationUpdated) and the session starts (onSessionStarted); onSessionFailed when the
     * report server cannot be reached.
     */
    public static void start(StartupSettings settings) throws GlassboxRecordingException {
        // Throws before any state changes, so invalid settings leave a running session untouched.
        validate(settings);
        Context context = settings.getApplicationCtx();
        // Either the Application itself or any context; the application object is what tells
        // sessions and recorders apart.
        Application application = (Application) (context instanceof Application ? context : context.getApplicationContext());
        // Read once, so every notification in this method goes to the same callback even if
        // setSessionCallback runs meanwhile.
        SessionCallback callback = sessionCallback;
        // Checked before taking the lock; an opted-out user changes no static state.
        if (isOptedOut(application)) {
            LOG.log('i', "the user opted out, no session for %s", settings.getAppId());
            if (callback != null) {
                callback.onSessionExcluded("optedOut", describe(settings));
            }
            return;
        }
        final Session s;
        final Recorder r;
        // The running-session check and the install of the new session share one lock, so two
        // concurrent starts cannot both create a session.
        synchronized (Glassbox.class) {
            Session running = session;
            // A session of the same application blocks a second start even while still fetching
            // its configuration; a session of another application is replaced, and its pending
            // startSession then gives up.
            if (running != null && running.application == application) {
                warn("a session is already started");
                return;
            }
            // Set before initPlugin and the tracker attach, since plugins and placeholder views
            // take the context from ContextHelper.
            ContextHelper.setApplicationObject(application);
            if (recorder == null || recorder.application != application) {
                // Built once for the application (a new one only in a new process or test).
                recorder = new Recorder(application, SERVICES, HYBRID);
                // A new recorder begins with no named screen.
                namedScreen = null;
            }
            r = recorder;
            ViewInspector.initPlugin();
            ActivityTracker.getInstance().attach(application, settings.getActivityCtx());
            s = new Session(settings, application);
            session = s;
            // A new session starts unpaused even if the previous one was paused.
            paused = false;
        }
        if (callback != null) {
            callback.onSessionInitialized();
        }
        // The configuration fetch is network I/O, so it runs on the worker and never blocks the
        // caller's thread.
        WORKER.execute(() -> startSession(r, s));
    }

    private static void validate(StartupSettings settings) throws GlassboxRecordingException {
        if (settings == null || settings.getApplicationCtx() == null) {
            throw new GlassboxRecordingException("Glassbox needs the application context to start");
        }
        if (TextUtils.isEmpty(settings.getAppId())) {
            throw new GlassboxRecordingException("Glassbox needs an app id to start");
        }
        if (TextUtils.isEmpty(settings.getReportUrl())) {
            throw new GlassboxRecordingException("Glassbox needs a report URL to start");
        }
        try {
            String protocol = new URL(settings.getReportUrl()).getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new GlassboxRecordingException("The report URL must be http or https: " + settings.getReportUrl());
            }
        } catch (MalformedURLException e) {
            throw new GlassboxRecordingException("Invalid report URL: " + settings.getReportUrl(), e);
        }
    }

    private static void startSession(Recorder r, Session s) {
        SessionCallback callback = sessionCallback;
        String json;
        try {
            // With the internal configuration policy the built-in configuration is used and no
            // request is made.
            json = s.settings.isInternalConfigurationPolicy() ? Recorder.DEFAULT_CONFIGURATION : s.client.fetchConfig();
        } catch (IOException e) {
            fail(s, "Could not reach the report server at " + s.client.getReportUrl() + ": " + e.getMessage(), e);
            return;
        }
        ConfigNode configuration;
        try {
            configuration = ConfigNode.fromJson(json);
            // Both parsing and pipeline building fall under the RuntimeException catch, so a bad
            // configuration ends in fail rather than crashing the worker.
            s.pipeline = r.newPipeline(s.settings, configuration);
        } catch (RuntimeException e) {
            fail(s, "Invalid configuration from " + s.client.getReportUrl() + ": " + e.getMessage(), e);
            return;
        }
        // stop or a newer start may have replaced this session during the fetch; it is checked
        // again under the lock, because that can still happen after this point.
        if (session != s) {
            return;
        }
        if (callback != null) {
            callback.onConfigurationUpdated(configuration.toMap());
        }
        synchronized (Glassbox.class) {
            if (session != s) {
                return;
            }
            // The id is set before started, in the same lock, so no started session is ever seen
            // without an id.
            s.id = UUID.randomUUID().toString();
            s.started = true;
        }
        LOG.log('i', "session %s started for %s", s.id, s.settings.getAppId());
        if (callback != null) {
            callback.onSessionStarted(sessionParams(s));
        }
        // For example app id app1, session id u1 and cuid c1 give app1:u1:c1; without a cuid the
        // value is app1:u1.
        setClse(s.settings.getAppId() + ":" + s.id + (s.settings.getCuid() != null ? ":" + s.settings.getCuid() : ""));
        // Listener setup runs on the UI thread; the session is checked again because stop may run
        // before the posted task does.
        mainHandler().post(() -> {
            if (startedSession() == s) {
                ActivityTracker tracker = ActivityTracker.getInstance();
                tracker.setListener(ACTIVITY_LISTENER);
                // The activity already in front when the session starts produced no shown event,
                // so it is recorded here.
                Activity activity = tracker.getCurrentActivity();
                if (activity != null) {
                    onActivityShown(activity);
                }
            }
        });
    }

    /**
     * The session could not start: onSessionFailed, unless another session replaced it meanwhile.
     */
    private static void fail(Session s, String message, Exception cause) {
        LOG.log('e', message, cause);
        synchronized (Glassbox.class) {
            // A stopped or replaced session fails silently, so the callback only hears about the
            // current one; clearing the field lets start run again.
            if (session != s) {
                return;
            }
            session = null;
        }
        SessionCallback callback = sessionCallback;
        if (callback != null) {
            callback.onSessionFailed(new GlassboxRecordingException(message, cause));
        }
    }

    private static Map<String, Object> sessionParams(Session s) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sessionId", s.id);
        params.put("appId", s.settings.getAppId());
        params.put("sessionLink", s.link());
        params.put("sdkType", s.settings.getSdkType());
        params.put("hybridMode", s.settings.isHybridMode());
        if (s.settings.getCuid() != null) {
            params.put("cuid", s.settings.getCuid());
        }
        // Execution params from the settings take precedence over those given to
        // setExecutionParams.
        Object execution = s.settings.getExecutionParams() != null ? s.settings.getExecutionParams() : executionParams;
        if (execution != null) {
            params.put("executionParams", execution);
        }
        return params;
    }

    private static Map<String, Object> describe(StartupSettings settings) {
        Map<String, Object> config = new HashMap<>();
        config.put("appId", settings.getAppId());
        config.put("reportUrl", settings.getReportUrl());
        return config;
    }

    /**
     * An activity came to the foreground (UI thread): its touches are tracked and its screen is
     * recorded.
     */
    static void onActivityShown(Activity activity) {
        Session s = startedSession();
        Recorder r = recorder;
        if (s == null || r == null) {
            return;
        }
        Window window = activity.getWindow();
        // isTracked keeps a window from getting a second listener each time its activity comes
        // back to the front.
        if (window != null && !TouchTracker.isTracked(window)) {
            TouchTracker.install(window, TOUCH_LISTENER);
            s.trackedWindows.add(new WeakReference<>(window));
        }
        Activity owner = namedScreenOwner.get();
        if (owner != null && owner != activity) {
            // A named screen belongs to the activity it was started in.
            namedScreen = null;
        }
        // Runs even while paused, so the recorder's screen stays current.
        r.updateScreen(namedScreen);
        if (!paused) {
            // While paused, windows still get touch listeners, but no activity event is recorded.
            r.record(s, EventType.EventTrigger.Activity, NameUtils.getActivityName(activity), null, null, null, null, WORKER);
        }
    }

    private static Session startedSession() {
        Session s = session;
        // A session still fetching its configuration counts as none.
        return s != null && s.started ? s : null;
    }

    private static Handler mainHandler() {
        // A new handler on each call; tasks posted from any thread run on the UI thread.
        return new Handler(Looper.getMainLooper());
    }

    private static void warn(String message) {
        LOG.log('w', message);
        SessionCallback callback = sessionCallback;
        if (callback != null) {
            callback.onSessionWarning(message);
        }
    }

    private static void setClse(String value) {
        clse = value;
        Action<String, Void> callback = clseCallback;
        if (callback != null) {
            callback.apply(value);
        }
    }

    /**
     * Stops the session: touches are no longer tracked and onSessionStopped follows.
     */
    public static void stop() {
        final Session s;
        synchronized (Glassbox.class) {
            s = session;
            // Clearing under the lock makes a pending startSession give up at its next check.
            session = null;
        }
        if (s == null) {
            LOG.log('d', "no session to stop");
            return;
        }
        // Untracking is posted to the UI thread, where the listener and the windows were set up.
        mainHandler().post(() -> {
            ActivityTracker.getInstance().setListener(null);
            for (WeakReference<Window> window : s.trackedWindows) {
                TouchTracker.uninstall(window.get());
            }
        });
        LOG.log('i', "session %s stopped", s.id);
        // The partner callback receives null.
        setClse(null);
        SessionCallback callback = sessionCallback;
        if (callback != null) {
            // Also fires for a session that was stopped before it finished starting.
            callback.onSessionStopped();
        }
    }

    public static void pauseSession() {
        // Pausing keeps the session and the touch listeners; only recording of touches,
        // activities, named screens and custom events is skipped.
        paused = true;
    }

    public static void resumeSession() {
        paused = false;
    }

    public static boolean isStarted() {
        return startedSession() != null;
    }

    public static String getSessionId() {
        Session s = startedSession();
        return s != null ? s.id : null;
    }

    /**
     * A link to the session at the report URL, or null without a session.
     */
    public static String generateSessionLink() {
        Session s = startedSession();
        return s != null ? s.link() : null;
    }

    /**
     * Records a named screen (for example a Flutter route) after delayMs on the UI thread; it stays
     * the current screen until endScreen or another activity.
     */
    public static void startScreen(final String screenName, int delayMs) {
        // An empty name is rejected before anything is posted.
        if (TextUtils.isEmpty(screenName)) {
            warn("startScreen needs a screen name");
            return;
        }
        mainHandler().postDelayed(() -> {
            // Kept even without a recorder or session, so a later onActivityShown for the same
            // activity still passes it on.
            namedScreen = screenName;
            // The owner is the activity in front when the task runs; once a different activity is
            // shown, the named screen is cleared.
            namedScreenOwner = new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity());
            Recorder r = recorder;
            Session s = startedSession();
            if (r != null) {
                r.updateScreen(screenName);
                if (s != null && !paused) {
                    r.record(s, EventType.EventTrigger.StartScreenName, screenName, null, null, null, null, WORKER);
                }
            }
        }, Math.max(0, delayMs));
    }

    /**
     * Ends the named screen: the activity is the current screen again.
     */
    public static void endScreen() {
        // Takes effect at once; a startScreen task still pending sets its screen again when it
        // runs.
        namedScreen = null;
        Recorder r = recorder;
        if (r != null) {
            r.updateScreen(null);
        }
    }

    /**
     * Reports a custom event with its parameters (may be null) on the current screen.
     */
    public static void reportCustomEvent(String eventName, Map<String, String> eventParams) {
        Session s = startedSession();
        Recorder r = recorder;
        if (TextUtils.isEmpty(eventName)) {
            warn("a custom event needs a name");
            return;
        }
        // A session still starting counts as none here, so its events are dropped rather than
        // queued.
        if (s == null || r == null || paused) {
            LOG.log('d', "custom event %s not recorded: no session or paused", eventName);
            return;
        }
        r.reportCustom(s, eventName, eventParams, WORKER);
    }

    /**
     * Tracks a WebView for hybrid recording.
     */
    public static void trackView(View view) throws GlassboxRecordingException {
        // A null view also fails the instanceof check and throws, with null in the message.
        if (!(view instanceof WebView)) {
            throw new GlassboxRecordingException("Only a WebView can be tracked, not " + view);
        }
        if (HYBRID.track(view)) {
            LOG.log('i', "tracking web view %s (%d tracked)", view, HYBRID.getTrackedWebViewCount());
        }
    }

    /**
     * Opts the user out (kept in the app's preferences); a running session stops.
     */
    public static void optOut(Context context) {
        // The session stops only if the choice was stored; a session still starting counts as
        // running here.
        if (setOptedOut(context, true) && session != null) {
            stop();
        }
    }

    public static void optIn(Context context) {
        setOptedOut(context, false);
    }

    private static boolean setOptedOut(Context context, boolean optedOut) {
        // Falls back to the application kept by start; with a null context before any start,
        // nothing is stored and false is returned.
        Context c = context != null ? context : ContextHelper.getApplicationObject();
        if (c == null) {
            LOG.log('w', "no context to keep the opt-out choice");
            return false;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so isOptedOut
        // in the same process sees the change right away.
        c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(OPT_OUT_KEY, optedOut).apply();
        return true;
    }

    private static boolean isOptedOut(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(OPT_OUT_KEY, false);
    }

    /**
     * What identifies the session to a partner (0 AppsFlyer, 1 Crashlytics); empty without a
     * session.
     */
    public static Map<String, String> integrationTokens(int type) {
        Session s = startedSession();
        Map<String, String> tokens = new HashMap<>();
        // A session still fetching its configuration also gives an empty map.
        if (s == null) {
            return tokens;
        }
        // An unknown type gives an empty map even while a session runs.
        if (type == INTEGRATION_APPSFLYER) {
            tokens.put("glassboxSessionId", s.id);
            tokens.put("glassboxAppId", s.settings.getAppId());
        } else if (type == INTEGRATION_CRASHLYTICS) {
            tokens.put("glassboxSessionId", s.id);
            tokens.put("glassboxSessionLink", s.link());
        }
        return tokens;
    }

    public static boolean isIntegrationTokensReady(int type) {
        return (type == INTEGRATION_APPSFLYER || type == INTEGRATION_CRASHLYTICS) && startedSession() != null;
    }

    /**
     * The session's value for the partner ("appId:sessionId[:cuid]"), null without a session.
     */
    public static String getClse() {
        return clse;
    }

    /**
     * Told the session's value whenever it changes (null when the session stops).
     */
    public static void setClseCallback(Action<String, Void> callback) {
        clseCallback = callback;
    }

    public static <T> void setExecutionParams(T params) {
        executionParams = params;
    }

    public static void setSessionCallback(SessionCallback callback) {
        sessionCallback = callback;
    }

    /**
     * Kept as service 34, where the Flutter recorder finds the engine of a view.
     */
    public static void setFlutterEngineProvider(FlutterEngineProvider provider) {
        SERVICES.register(34, provider);
    }
}
