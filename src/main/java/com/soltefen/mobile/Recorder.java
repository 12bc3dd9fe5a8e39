/*
 * Builds the recorder's shared services once and runs each captured interaction through a
 * per-session chain of processors before posting it. The constructor registers services under the
 * numeric ids the processors look up. newPipeline creates a session's processors and pushes the
 * configuration into the listeners. record reads the last screen request from the shared
 * ScreenStateTracker, builds the event on the calling thread and hands it to a worker executor.
 * There, process runs the processors in list order, and toJson and post send the result through
 * the session's client. reportCustom skips the processors and posts a flat map.
 */
package com.soltefen.mobile;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.soltefen.mobile.common.NameUtils;
import com.soltefen.mobile.common.RenderSettings;
import com.soltefen.mobile.conf.AppConfig;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.MaskBuilder;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.exceptions.ClickException;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.processor.BaseSnapshotProcessor;
import com.soltefen.mobile.processor.ClickTargetResolver;
import com.soltefen.mobile.processor.FlutterTreeProcessor;
import com.soltefen.mobile.processor.FlutterTreeRecorder;
import com.soltefen.mobile.processor.HttpParamsExtractor;
import com.soltefen.mobile.processor.MaskCollector;
import com.soltefen.mobile.processor.PainterPool;
import com.soltefen.mobile.processor.ProcessingStatus;
import com.soltefen.mobile.processor.RuleRepository;
import com.soltefen.mobile.processor.SnapshotProcessor;
import com.soltefen.mobile.processor.StatsProcessor;
import com.soltefen.mobile.processor.TouchLocationAdjuster;
import com.soltefen.mobile.processor.WebViewProcessor;
import com.soltefen.mobile.screenrules.MaskingManager;
import com.soltefen.mobile.snapshot.SnapshotSettings;
import com.soltefen.mobile.state.CpuThresholds;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.tracking.ScreenStateTracker;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.ui.ActivityTracker;
import com.soltefen.mobile.ui.ElementFactory;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.CustomViewTagger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The recorder's services (built once for the application and registered in the ServiceContext
 * under the ids the processors read) and its event pipeline: each event runs off the UI thread
 * through WebViewProcessor, FlutterTreeProcessor, TouchLocationAdjuster, ClickTargetResolver,
 * SnapshotProcessor and StatsProcessor, and unless one discards it, it is posted as JSON.
 */
class Recorder {

    /**
     * Passed to SnapshotSettings as its scale factor.
     */
    static final int SNAPSHOT_SCALE_FACTOR = 1;
    /**
     * Longest side handed to MaskBuilder together with MASK_COLOR.
     */
    static final int SNAPSHOT_MAX_SIDE = 2048;
    /**
     * Opaque black as an Android ARGB colour int.
     */
    static final int MASK_COLOR = 0xFF000000;
    /**
     * Given to CpuThresholds, which is registered as service 25.
     */
    static final long PROCESSING_TIME_THRESHOLD_MS = 200;
    /**
     * The configuration used under the internal configuration policy.
     */
    static final String DEFAULT_CONFIGURATION = "{\"takeSnapshot\":true,\"snapshotMode\":\"All\","
            + "\"minimumSecondsDelayBetweenSnapshot\":0.7,\"enableFlutterRendering\":true,\"sensitiveData\":{\"android\":{}}}";

    private static final Logger LOG = LogFactory.getLogger(Recorder.class);

    final Application application;
    final ServiceContext services;
    final HybridConfig hybridConfig;
    /**
     * One traverser shared by MaskingManager, MaskCollector, ClickTargetResolver and
     * WebViewProcessor.
     */
    final ViewTraverser<View> traverser = new ViewTraverser<>();
    final MaskingManager maskingManager;
    final TaskExecutor taskExecutor = new TaskExecutor();
    final SnapshotSettings snapshotSettings = new SnapshotSettings(SNAPSHOT_SCALE_FACTOR);
    /**
     * Holds the last screen request: updateScreen writes it, and record and reportCustom read it
     * to name and exclude events.
     */
    final ScreenStateTracker screens = new ScreenStateTracker();
    final WindowFinder windowFinder = new WindowFinder();
    final FlutterTreeRecorder flutterTreeRecorder;
    /**
     * These three receive the configuration in newPipeline, but only viewTagger is passed on to a
     * processor.
     */
    final RuleRepository ruleRepository = new RuleRepository();
    final HttpParamsExtractor httpParamsExtractor = new HttpParamsExtractor();
    final CustomViewTagger viewTagger = new CustomViewTagger();

    /**
     * The processors of one session, in the order events pass them.
     */
    static final class Pipeline {
        /**
         * A fixed-size list from Arrays.asList; process walks it front to back.
         */
        final List<BaseSnapshotProcessor> processors;

        Pipeline(List<BaseSnapshotProcessor> processors) {
            this.processors = processors;
        }
    }

    Recorder(Application application, ServiceContext services, HybridConfig hybridConfig) {
        this.application = application;
        this.services = services;
        this.hybridConfig = hybridConfig;
        maskingManager = new MaskingManager(application, traverser);
        ActivityTracker activityProvider = ActivityTracker.getInstance();
        // The same ActivityTracker instance serves both id 1 and id 2.
        services.register(1, activityProvider);
        services.register(2, activityProvider);
        services.register(7, maskingManager);
        services.register(9, taskExecutor);
        services.register(13, snapshotSettings);
        services.register(25, new CpuThresholds(PROCESSING_TIME_THRESHOLD_MS));
        services.register(28, screens);
        services.register(30, new RenderSettings());
        services.register(33, windowFinder);
        // Built from the context after the other registrations, then registered as 32 itself.
        flutterTreeRecorder = new FlutterTreeRecorder(services);
        services.register(32, flutterTreeRecorder);
        // The element factory reads the same ServiceContext the processors use.
        activityProvider.setElementFactory(new ElementFactory(ReflectionUtils.getInstance(), services));
    }

    /**
     * Builds the session's processors and applies the configuration to every listener.
     */
    Pipeline newPipeline(StartupSettings settings, ConfigNode config) {
        // HybridConfig is shared by every session, so each new pipeline overwrites the flag the
        // previous session set.
        hybridConfig.setHybridReplayEnabled(settings.isHybridMode());
        SnapshotProcessor snapshotProcessor = new SnapshotProcessor(new PainterPool(), new MaskBuilder(MASK_COLOR, SNAPSHOT_MAX_SIDE),
                services, new MaskCollector(traverser), taskExecutor::isUiThread);
        ClickTargetResolver clickTargetResolver = new ClickTargetResolver(services, hybridConfig, traverser, viewTagger);
        // Order matters: a Discard from an earlier processor means the later ones never see the
        // event.
        List<BaseSnapshotProcessor> processors = Arrays.asList(
                new WebViewProcessor(new AppConfig().set("isHybridMode", settings.isHybridMode()), flutterTreeRecorder, taskExecutor, traverser),
                new FlutterTreeProcessor(flutterTreeRecorder, taskExecutor, windowFinder),
                new TouchLocationAdjuster(services),
                clickTargetResolver,
                snapshotProcessor,
                new StatsProcessor(services));
        // Only these three are configured through ConfigListener; the repository and extractor
        // below take the same node directly.
        for (ConfigListener listener : Arrays.<ConfigListener>asList(maskingManager, snapshotProcessor, clickTargetResolver)) {
            listener.applyConfig(config);
        }
        ruleRepository.loadRules(config);
        httpParamsExtractor.applyConfig(config);
        return new Pipeline(processors);
    }

    /**
     * Makes the named screen (or, for null, the current activity) the current screen.
     */
    void updateScreen(String namedScreen) {
        // With a null name, the screen is named after the activity ActivityTracker reports as
        // current.
        String name = namedScreen != null ? namedScreen : NameUtils.getActivityName(ActivityTracker.getInstance().getCurrentActivity());
        // The other two request fields are left null.
        screens.setLastScreenRequest(new ScreenStateTracker.ScreenRequest(name, null, null));
    }

    /**
     * Builds an event on the UI thread and hands it to the worker, unless its screen is excluded.
     */
    void record(Glassbox.Session session, EventType.EventTrigger trigger, String name, View window, GestureType gesture,
                TouchPoint first, TouchPoint last, Executor worker) {
        // Exclusion is checked before any work, so an excluded screen's events never reach the
        // worker.
        ScreenStateTracker.ScreenRequest screen = screens.getLastScreenRequest();
        if (session.excludes(screen.getScreenName())) {
            LOG.log('d', "screen %s is excluded, %s not recorded", screen.getScreenName(), trigger);
            return;
        }
        // Without an explicit name, the event takes the screen's name.
        final InteractionEvent event = new InteractionEvent(trigger, name != null ? name : screen.getScreenName(), screen);
        event.setTimestamp(System.currentTimeMillis());
        event.setScreenRules(maskingManager.getScreen(screen));
        // A given window becomes the event's view, but display info below is always taken from the
        // activity's root view.
        View root = window != null ? window : ActivityTracker.getInstance().getRootView();
        event.setView(root);
        event.setDisplayInfo(ViewUtils.getVisibleBounds(ActivityTracker.getInstance().getRootView()));
        // True only when the SDK type is "Flutter" in any case, a root exists, and a view of the
        // Flutter class lies within maxSearchDepth under the content view. A null SDK type gives
        // false.
        event.setFlutter("Flutter".equalsIgnoreCase(session.settings.getSdkType()) && root != null
                && ViewUtils.getViewByTypeRecursively(ViewUtils.getContentView(root), ElementFactory.flutterViewClassName, ElementFactory.maxSearchDepth) != null);
        // Touch points are kept only with a gesture, matching toJson, which writes touch fields
        // only then.
        if (gesture != null) {
            event.setGesture(gesture);
            event.setFirstTouch(first);
            event.setLastTouch(last);
        }
        // The pipeline is read now, so an event already queued keeps the processors of the moment
        // it was recorded.
        final Pipeline pipeline = session.pipeline;
        worker.execute(() -> process(session, pipeline, event));
    }

    /**
     * Runs on the worker thread.
     */
    void process(Glassbox.Session session, Pipeline pipeline, InteractionEvent event) {
        EventType.EventTrigger trigger = event.getTrigger();
        for (BaseSnapshotProcessor processor : pipeline.processors) {
            try {
                // A Discard ends processing and nothing is posted for the event.
                if (processor.processTrigger(event, trigger) == ProcessingStatus.Discard) {
                    LOG.log('d', "%s discarded %s", processor, event);
                    return;
                }
            } catch (ClickException e) {
                // No target under the touch: the event is still reported.
                event.addDebugInfo("click", e.getMessage());
            } catch (Exception e) {
                // Any other failure is logged and noted in debugInfo under the processor's string,
                // and the next processor still runs.
                LOG.log('e', "%s failed on %s", processor, event, e);
                event.addDebugInfo(String.valueOf(processor), String.valueOf(e));
            }
        }
        // post handles IOException itself; this catches runtime failures from building the JSON or
        // posting.
        try {
            post(session, toJson(session, event));
        } catch (RuntimeException e) {
            LOG.log('e', "could not report %s", event, e);
        }
    }

    /**
     * Custom events are not given to the processors, and their time is taken on the calling
     * thread, not the worker.
     */
    void reportCustom(Glassbox.Session session, String eventName, Map<String, String> params, Executor worker) {
        String screen = screens.getLastScreenRequest().getScreenName();
        if (session.excludes(screen)) {
            LOG.log('d', "screen %s is excluded, custom event %s not recorded", screen, eventName);
            return;
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("sessionId", session.id);
        json.put("appId", session.settings.getAppId());
        json.put("trigger", "CustomEvent");
        json.put("time", System.currentTimeMillis());
        json.put("screen", screen);
        json.put("name", eventName);
        // The params are copied, so changes the caller makes after this call do not reach the
        // report. A null map gives an empty map.
        json.put("params", params != null ? new LinkedHashMap<>(params) : new LinkedHashMap<String, String>());
        worker.execute(() -> post(session, json));
    }

    /**
     * A failed post is logged and the event is dropped, with no retry.
     */
    private void post(Glassbox.Session session, Map<String, Object> json) {
        try {
            session.client.post(json);
        } catch (IOException e) {
            LOG.log('e', "could not report %s event", json.get("trigger"), e);
        }
    }

    /**
     * Keys keep insertion order through LinkedHashMap.
     */
    static Map<String, Object> toJson(Glassbox.Session session, InteractionEvent event) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("sessionId", session.id);
        json.put("appId", session.settings.getAppId());
        json.put("trigger", String.valueOf(event.getTrigger()));
        json.put("time", event.getTimestamp());
        json.put("screen", event.getScreen() != null ? event.getScreen().getScreenName() : null);
        json.put("name", event.getName());
        if (event.getGesture() != null) {
            json.put("gesture", event.getGesture().name());
            json.put("firstTouch", points(event.getFirstTouch()));
            json.put("lastTouch", points(event.getLastTouch()));
            // Null when no processor set a location.
            json.put("location", event.getLocation() != null ? Arrays.asList(event.getLocation().x, event.getLocation().y) : null);
        }
        View target = event.getTargetView();
        if (target != null) {
            Map<String, Object> targetJson = new LinkedHashMap<>();
            targetJson.put("class", target.getClass().getSimpleName());
            // Generated ids (no package byte) have no resource name.
            targetJson.put("id", (target.getId() & 0xFF000000) != 0 ? ViewUtils.getViewIDName(target) : null);
            targetJson.put("bounds", rect(ViewUtils.getVisibleBounds(target)));
            if (event.getTargetMetadata() != null) {
                targetJson.put("metadata", plain(event.getTargetMetadata()));
            }
            json.put("target", targetJson);
        }
        List<Object> masked = new ArrayList<>();
        for (Rect rect : event.getMaskedRects()) {
            masked.add(rect(rect));
        }
        json.put("maskedRects", masked);
        Bitmap snapshot = event.getSnapshot();
        if (snapshot != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality 100 has no effect. If compression fails, both the
            // snapshot and snapshotSize keys are left out.
            if (snapshot.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                // NO_WRAP keeps the Base64 text on one line.
                json.put("snapshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                json.put("snapshotSize", Arrays.asList(snapshot.getWidth(), snapshot.getHeight()));
            }
        }
        json.put("failed", event.isFailed());
        json.put("debugInfo", event.getDebugInfo());
        // Data entries come last, so a key such as "screen" replaces the fixed value while keeping
        // its original position.
        for (Map.Entry<String, Object> entry : event.getData().entrySet()) {
            json.put(entry.getKey(), plain(entry.getValue()));
        }
        return json;
    }

    /**
     * A null touch gives an empty list, otherwise one [x, y] pair per point, in index order.
     */
    private static List<List<Integer>> points(TouchPoint touch) {
        List<List<Integer>> points = new ArrayList<>();
        if (touch != null) {
            for (int i = 0; i < touch.size(); i++) {
                Point point = touch.getPoint(i);
                points.add(Arrays.asList(point.x, point.y));
            }
        }
        return points;
    }

    private static List<Integer> rect(Rect rect) {
        // The order is left, top, right, bottom, for example [0, 0, 10, 20]; a null rect gives
        // null.
        return rect == null ? null : Arrays.asList(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Maps, lists, strings, numbers and booleans as they are; anything else as its string.
     */
    static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Rect) {
            return rect((Rect) value);
        }
        return String.valueOf(value);
    }
}
