/*
 * Takes masked screen snapshots for user-interaction events. processTrigger finds the handler
 * registered for the event's trigger and refreshes the screen rules. It then rejects the event
 * when the screen forbids snapshots, the rate limit applies, there is no root view, or the app is
 * in the background. Next it takes painterLock with a timeout and borrows a painter from
 * painterPool, and the handler calls takeMaskedSnapshot. That method runs a SnapshotTask on the UI
 * thread to draw each visible ViewElement and collect masks, and it applies the masks either
 * inside the task or afterwards. processingTimeMillis, hasFloatWindow and rootViewNames carry
 * results from takeMaskedSnapshot back to processTrigger, which resets them in its finally block;
 * pendingMasks keeps the last screen's masked regions for events that get no snapshot of their
 * own.
 */
package com.soltefen.mobile.processor;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.MaskBuilder;
import com.soltefen.mobile.config.MaskDescriptor;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.events.MaskedRegion;
import com.soltefen.mobile.exceptions.SnapshotException;
import com.soltefen.mobile.exceptions.UiThreadException;
import com.soltefen.mobile.common.ActivityNameProvider;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.helpers.EnumUtils;
import com.soltefen.mobile.common.ViewCallback;
import com.soltefen.mobile.element.ViewElement;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screenrules.MaskingApi;
import com.soltefen.mobile.screenrules.ScreenRules;
import com.soltefen.mobile.snapshot.SnapshotSettings;
import com.soltefen.mobile.state.CpuThresholds;
import com.soltefen.mobile.tracking.ScreenStateTracker;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.tasks.callback.TaskResult;
import com.soltefen.mobile.ui.ActivityProvider;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.Action;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.stats.WindowFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SnapshotProcessor extends BaseSnapshotProcessor implements ConfigListener {

    /**
     * getLockTimeout uses this wait when the caller is on the UI thread, so a UI-thread caller
     * blocks for at most 20 ms on painterLock.
     */
    public static final int SHORT_LOCK_TIMEOUT_MS = 20;
    /**
     * The painterLock wait for callers off the UI thread.
     */
    public static final int LONG_LOCK_TIMEOUT_MS = 500;
    /**
     * The timeout handed to taskExecutor.executeOnUiThread for each SnapshotTask; the task's
     * onTimeout handles expiry.
     */
    public static final int TASK_TIMEOUT_MS = 10000;
    /**
     * In seconds; applyConfig and the field initializer multiply it by 1000, giving 700 ms.
     */
    public static final float DEFAULT_DELAY_SECONDS = 0.7f;

    public static final Logger LOGGER = LogFactory.getLogger(SnapshotProcessor.class);
    // Mode 0: rects of views that should not be encrypted, or that have no identifier.
    public static final RectExtractor VISIBLE_RECT_EXTRACTOR = new RectExtractor(0);
    // Mode 1: rects of views that have no identifier.
    public static final RectExtractor ALL_RECT_EXTRACTOR = new RectExtractor(1);

    /**
     * Serializes use of the painter across processTrigger calls; it is taken with tryLock and a
     * timeout, and released in the finally block only when it was acquired.
     */
    public final Lock painterLock = new ReentrantLock();
    /**
     * Filled in the constructor for Touch, Activity, Fragment, StartScreenName and Dialog;
     * processTrigger returns Processed without a snapshot for any trigger missing from this map.
     */
    public final Map<EventType.EventTrigger, TriggerHandler> processorsByTrigger = new HashMap<>();
    public final PainterPool painterPool;
    public final MaskBuilder maskBuilder;
    public final MaskCollector maskCollector;
    public final CpuThresholds cpuThresholds;
    public final TaskExecutor.ThreadPolicy threadPolicy;
    /**
     * These initializers run after the base constructor returns, so serviceContext is already set
     * when the services are looked up and cast.
     */
    public final ActivityProvider activityProvider = (ActivityProvider) serviceContext.getService(1);
    public final MaskingApi maskingApi = (MaskingApi) serviceContext.getService(7);
    public final ViewInspector viewResolver;
    public final ScreenStateTracker screenStateTracker;
    public final TaskExecutor taskExecutor = (TaskExecutor) serviceContext.getService(9);
    public final FlutterTreeRecorder viewLocator;
    public final WindowFinder windowFinder;
    /**
     * Masked regions of the last snapshotted screen; setPendingMasks and attachPendingMasks also
     * lock on it so that clearing and refilling happen as one step.
     */
    public final Collection<MaskedRegion> pendingMasks = Collections.synchronizedList(new ArrayList<MaskedRegion>());
    /**
     * Passed to maskBuilder.build for every event to derive the MaskDescriptor.
     */
    public final int scaleFactor = ((SnapshotSettings) serviceContext.getService(13)).getScaleFactor();

    /**
     * Minimum gap in milliseconds between Touch or Web snapshots, checked in shouldSnapshotEvent.
     */
    public float snapshotDelayMillis = DEFAULT_DELAY_SECONDS * 1000;
    public boolean snapshotEnabled = true;
    public boolean flutterRenderingEnabled = true;
    public SnapshotMode snapshotMode = SnapshotMode.All;
    /**
     * Per-element draw messages from the last SnapshotTask, added to the event as debug info and
     * reset to null after each processTrigger.
     */
    public Collection<String> rootViewNames;
    public boolean maskOnUiThread = true;
    /**
     * Time of the last accepted Touch or Web snapshot; it starts at 0, so the first such event
     * always passes the delay check.
     */
    public long lastSnapshotTimeMillis = 0;
    /**
     * Set from the task's draw time in takeMaskedSnapshot, compared against the CPU threshold,
     * then reset to 0 in the finally block.
     */
    public long processingTimeMillis = 0;
    public boolean hasFloatWindow = false;
    /**
     * Defaults to false until applyConfig sets it; shouldUseAsterisks requires it together with
     * text masking mode.
     */
    public boolean maskWithAsterisks;

    /**
     * One handler per trigger; its result decides whether processTrigger draws the bitmap.
     */
    public interface TriggerHandler {
        ProcessResult handle(InteractionEvent e, PainterPool.Painter painter) throws SnapshotException;
    }

    /**
     * Converts collected ViewMasks into the MaskedRegions stored on the event and in pendingMasks.
     */
    public final Action<ViewMask, MaskedRegion> maskExtractor = new Action<ViewMask, MaskedRegion>() {
        @Override
        public MaskedRegion apply(ViewMask viewMask) {
            return viewMask.getMaskedRegion();
        }
    };

    /**
     * In asterisk mode this forces depth 1, which makes filterMaskRects pick ALL_RECT_EXTRACTOR;
     * otherwise the screen's masking level is used, and only 0 selects the visible-rect extractor.
     */
    public final int computeMaskDepth(ScreenRules screenRules) {
        return shouldUseAsterisks(screenRules) ? 1 : screenRules.getMaskingLevel();
    }

    /**
     * Maps a ViewMask to its bounds, or to null when the mask is excluded for the chosen mode.
     */
    public static class RectExtractor implements Action<ViewMask, Rect> {

        public final int mode;

        public RectExtractor(int mode) {
            this.mode = mode;
        }

        @Override
        public Rect apply(ViewMask viewMask) {
            // Because && binds tighter than ||, this reads (mode 0 and not encrypted) or empty
            // identifier; in mode 1 only masks without an identifier return their bounds.
            return mode == 0 && !viewMask.getVisibilityFlags().shouldEncrypt() || TextUtils.isEmpty(viewMask.getIdentifier()) ? viewMask.getBounds() : null;
        }
    }

    /**
     * Any mode other than 0 uses the mode-1 extractor, so a masking level of 2 behaves like 1.
     */
    public final Collection<Rect> filterMaskRects(int mode, Collection<ViewMask> visibleMasks) {
        return CollectionUtils.transform(visibleMasks, mode == 0 ? VISIBLE_RECT_EXTRACTOR : ALL_RECT_EXTRACTOR);
    }

    /**
     * Keys are ViewUtils.hashCode of the identifier's characters, and masks with an empty
     * identifier are skipped; when two masks share an identifier the later one's flags win, and
     * null or empty input yields an empty map.
     */
    public final Map<Integer, VisibilityFlags> mapUnmaskViews(Collection<ViewMask> unMaskViews) {
        Map<Integer, VisibilityFlags> unMaskViewsMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(unMaskViews)) {
            LOGGER.log('d', "received array of unMaskViews size: %s", unMaskViews.size());
            for (ViewMask unmaskViewDescriptor : unMaskViews) {
                if (!TextUtils.isEmpty(unmaskViewDescriptor.getIdentifier())) {
                    unMaskViewsMap.put(ViewUtils.hashCode(unmaskViewDescriptor.getIdentifier().toCharArray()), unmaskViewDescriptor.getVisibilityFlags());
                }
            }
        }
        return unMaskViewsMap;
    }

    /**
     * Per-snapshot state for one UI-thread run; takeMaskedSnapshot reads its fields once
     * executeOnUiThread returns.
     */
    public class SnapshotTask implements TaskExecutor.Task {

        /**
         * Every mask collected by drawMaskedView in this run; takeMaskedSnapshot applies them when
         * no float window was present and turns them into the event's masked regions.
         */
        public final Collection<ViewMask> maskedViews;
        /**
         * Volatile because the UI thread or the async draw callback writes it while the calling
         * thread reads it.
         */
        public volatile boolean drawDone = false;
        public volatile long drawTimeMillis = 0;
        public ViewElement currentElement;
        public final PainterPool.Painter painter;
        public final InteractionEvent event;
        /**
         * The last Flutter element whose draw was started; takeMaskedSnapshot uses it to locate
         * the root view for masking.
         */
        public ViewElement asyncElement;
        /**
         * When true, the finally block in runOnUiThread leaves result completion to the Flutter
         * callback.
         */
        public boolean asyncDrawStarted = false;
        /**
         * Decides where masks get painted: inside this task when true, in takeMaskedSnapshot when
         * false.
         */
        public boolean floatWindowPresent;
        public final Collection<String> messages = new ArrayList<>();

        public SnapshotTask(PainterPool.Painter painter, InteractionEvent event) {
            this.painter = painter;
            this.event = event;
            maskedViews = new HashSet<>();
        }

        /**
         * Invalidates the event's snapshot and clears drawDone, so takeMaskedSnapshot returns
         * false and the handler reports BitmapNotTaken.
         */
        @Override
        public void onTimeout() {
            event.addDebugInfo("Flutter_NewSnapshotProcessor_2", "timeout!!");
            event.invalidateSnapshot();
            drawDone = false;
        }

        @Override
        public void runOnUiThread(final TaskResult result) {
            long startDrawTime = System.currentTimeMillis();
            long masksDrawTime = System.currentTimeMillis() - startDrawTime;
            try {
                final Collection<ViewElement> perceivedViews = activityProvider.getViewElements();
                // Computed once per run so that every element and the async callback use the same
                // extractor mode.
                final int maskDepth = computeMaskDepth(event.getScreenRules());
                floatWindowPresent = containsFloatWindow(perceivedViews);
                for (final ViewElement elem : perceivedViews) {
                    currentElement = elem;
                    String name;
                    // toString on an element can throw, so the fallback name is built from getName
                    // and only used in messages and logs.
                    try {
                        name = elem.toString();
                    } catch (Exception e) {
                        LOGGER.log('e', "Exception when trying to run toString on drawable view element of type %s", elem.getName());
                        name = String.format("toString Drawable view element of type %s", elem.getName());
                    }
                    if (elem.isVisible()) {
                        // The masked or unmasked view map is recomputed for each visible element
                        // and handed to the painter before that element is drawn.
                        if (shouldUseAsterisks(event.getScreenRules())) {
                            Collection<ViewMask> maskedViewsForMode = maskCollector.collectMaskedViews(event.getScreenRules(), elem.getDecorView(), elem.isFloating());
                            Map<Integer, VisibilityFlags> maskViewsMap = mapUnmaskViews(maskedViewsForMode);
                            painter.setMaskedViews(maskViewsMap);
                        } else if (event.getScreenRules().isUnmaskEnabled()) {
                            Collection<ViewMask> unMaskedViewsForMode = maskCollector.collectUnmaskedViews(event.getScreenRules(), elem.getDecorView(), elem.isFloating());
                            Map<Integer, VisibilityFlags> unMaskViewsMap = mapUnmaskViews(unMaskedViewsForMode);
                            painter.setUnmaskedViews(unMaskViewsMap);
                        }
                        // A blocked FlutterActivity is skipped after the painter maps are set; it
                        // is not drawn and adds no message.
                        if (isFlutterActivityBlocked(elem)) {
                            continue;
                        }
                        View visibleView = elem.getDecorView();
                        List<View> allChildViews = elem.getViews(event.getViewContext());
                        // Flutter elements draw asynchronously: the callback stores the status in
                        // drawDone, invalidates the snapshot on failure or paints masks on
                        // success, then completes the task result.
                        if (elem.isFlutter()) {
                            asyncDrawStarted = true;
                            asyncElement = elem;
                            ViewCallback<View> callback = new ViewCallback<View>() {
                                @Override
                                public void onResult(View view, boolean status, Exception exception) {
                                    drawDone = status;
                                    if (!drawDone) {
                                        event.invalidateSnapshot();
                                        event.addDebugInfo("Flutter_NewSnapshotProcessor_1", "error: " + exception + " " + (exception != null ? exception.getMessage() : " "));
                                    } else {
                                        drawViewMasks(event, event.getViewContext().getDecorView(), elem, maskDepth);
                                    }
                                    if (result != null) {
                                        result.complete();
                                    }
                                }
                            };
                            // The overload with a callback is used only for Flutter elements;
                            // other elements draw synchronously below.
                            elem.draw(painter, windowFinder, event.getViewContext(), callback);
                        } else {
                            elem.draw(painter, windowFinder);
                        }

                        // Compose content is inspected per child view, and only for elements named
                        // ComposeActivity or Dialog; for other names composableViewRes stays null.
                        if (viewResolver.isComposeSupported() && allChildViews != null) {
                            for (View childView : allChildViews) {
                                Map<String, Object> composableViewRes = null;
                                String currElementClassName = elem.getName();
                                if ("ComposeActivity".equals(currElementClassName)) {
                                    composableViewRes = viewResolver.inspect(childView);
                                }

                                // For a Dialog the inspection point is the child's visible
                                // top-left, e.g. bounds (40,100,400,600) give Point(40,100), and
                                // the child is added to the view context as well.
                                if ("Dialog".equals(currElementClassName)) {
                                    // compose view resides on a DIALOG view as it's container.
                                    Rect bounds = ViewUtils.getVisibleBounds(childView);
                                    Point location = new Point(bounds.left, bounds.top);
                                    composableViewRes = viewResolver.inspectAt(location, childView);
                                    event.getViewContext().addView(childView, true);
                                }
                                if (composableViewRes != null) {
                                    event.getViewContext().addComposeInfo(composableViewRes);
                                }
                                // Also called with a null result; drawMapMasks then does nothing.
                                drawMapMasks(event, composableViewRes, elem, maskDepth);
                            }
                        }
                        // Masks for the element's decor view are collected for every visible,
                        // unblocked element, whether it is Flutter or not.
                        drawMaskedView(event, visibleView, elem, maskDepth);
                        messages.add("Successfully draw " + name);
                    } else {
                        messages.add("Did not draw " + name);
                        LOGGER.log('s', "ViewElement not visible %s", name);
                    }
                }
                // Reached only when the loop finishes without throwing; otherwise drawTimeMillis
                // stays 0.
                drawDone = true;
                drawTimeMillis = System.currentTimeMillis() - startDrawTime;
            } finally {
                // result.complete() runs even when the loop throws, unless an async draw was
                // started, in which case the callback completes it.
                if (!asyncDrawStarted && result != null) {
                    result.complete();
                }
                LOGGER.log('d', "total run on UI thread %d mls, only mask %d mls", drawTimeMillis, masksDrawTime);
            }
        }

        /**
         * Collection is keyed by the element's hashCode; the masks are painted right away only
         * when a float window is present, but they are always added to maskedViews for later use.
         */
        public void drawMaskedView(InteractionEvent event, View visibleView, ViewElement handledElement, int maskDepth) {
            Collection<ViewMask> maskedViewsForMode = maskCollector.collectMasks(event.getScreenRules(), visibleView, handledElement.isFloating(), handledElement.hashCode());
            if (floatWindowPresent) {
                // Only a Flutter element with visible bounds counts as async, and applyMasks then
                // gets its width and height.
                boolean containsAsyncElement = handledElement.getVisibleBounds() != null && handledElement.isFlutter();
                applyMasks(event, painter, maskDepth, maskedViewsForMode, containsAsyncElement, handledElement.getVisibleBounds());
            }
            maskedViews.addAll(maskedViewsForMode);
        }

        /**
         * Needs both a compose inspection result and a float window; the masks come from the view
         * the resolver maps the result back to.
         */
        public void drawMapMasks(InteractionEvent event, Map<String, Object> composableViewRes, ViewElement handledElement, int maskDepth) {
            if (composableViewRes != null && floatWindowPresent) {
                View root = viewResolver.getView(composableViewRes);
                Collection<ViewMask> maskedViewsForMode = maskCollector.collectViewMasks(event.getScreenRules(), root, handledElement.isFloating());
                boolean containsAsyncElement = handledElement.getVisibleBounds() != null && handledElement.isFlutter();
                applyMasks(event, painter, maskDepth, maskedViewsForMode, containsAsyncElement, handledElement.getVisibleBounds());
            }
        }

        /**
         * Returns false whenever maskOnUiThread is off, which moves all masking to
         * takeMaskedSnapshot; otherwise it returns true at the first element that is both floating
         * and visible.
         */
        public final boolean containsFloatWindow(Collection<ViewElement> perceivedViews) {
            if (!maskOnUiThread) {
                return false;
            }
            for (ViewElement ve : perceivedViews) {
                if (ve.isFloating() && ve.isVisible()) {
                    LOGGER.log('i', "About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s", perceivedViews.size(), ve);
                    return true;
                }
            }

            return false;
        }

        /**
         * Runs from the Flutter callback. When the decor view is null it locates the root from the
         * element's first view (so that list must not be empty) and records it on the view
         * context.
         */
        public final void drawViewMasks(InteractionEvent event, View visibleView, ViewElement handledElement, int maskDepth) {
            if (floatWindowPresent) {
                boolean containsAsyncElement = false;
                if (visibleView == null) {
                    visibleView = viewLocator.locate(event.getViewContext().getRootViews(), handledElement.getViews(event.getViewContext()).get(0));
                    event.getViewContext().setRootView(visibleView);
                }
                Collection<ViewMask> maskedViewsForMode = maskCollector.collectViewMasks(event.getScreenRules(), visibleView, handledElement.isFloating());
                containsAsyncElement = handledElement.getVisibleBounds() != null && handledElement.isFlutter();
                applyMasks(event, painter, maskDepth, maskedViewsForMode, containsAsyncElement, handledElement.getVisibleBounds());
            }
        }

        @ActivityNameProvider
        public boolean hasFloatWindow() {
            return floatWindowPresent;
        }

        public long getDrawTimeMillis() {
            return drawTimeMillis;
        }

        public boolean isDrawComplete() {
            return drawDone;
        }
    }

    /**
     * Dependencies not passed in are fetched from serviceContext by numeric id and cast; then the
     * per-trigger handlers are registered.
     */
    public SnapshotProcessor(PainterPool painterPool, MaskBuilder maskBuilder, ServiceContext serviceContext, MaskCollector maskCollector, TaskExecutor.ThreadPolicy threadPolicy) {
        super(serviceContext);
        this.painterPool = painterPool;
        this.maskBuilder = maskBuilder;
        this.maskCollector = maskCollector;
        this.cpuThresholds = (CpuThresholds) this.serviceContext.getService(25);
        this.threadPolicy = threadPolicy;
        this.viewResolver = new ViewInspector(this.serviceContext);
        this.screenStateTracker = (ScreenStateTracker) this.serviceContext.getService(28);
        this.viewLocator = (FlutterTreeRecorder) this.serviceContext.getService(32);
        this.windowFinder = (WindowFinder) this.serviceContext.getService(33);
        // setup the snapshot processors
        // Touch handler takes snapshot only if the snapshot mode allows it
        processorsByTrigger.put(EventType.EventTrigger.Touch, new TriggerHandler() {
            @Override
            public ProcessResult handle(InteractionEvent event, PainterPool.Painter painter) throws SnapshotException {
                // Only Touch events check snapshotMode; in Load mode they are snapshotted only
                // while the activity provider reports loading.
                if (!isSnapshotEnabledForMode()) {
                    LOGGER.log('d', "Touch event should be ignored");
                    return ProcessResult.BitmapNotTaken;
                }

                return takeMaskedSnapshot(painter, event) ? ProcessResult.BitmapTaken : ProcessResult.BitmapNotTaken;
            }
        });

        // This handler is responsible for taking masked screenshots of situational events such as
        // new activity opened, etc etc
        TriggerHandler generalHandler = new TriggerHandler() {
            @Override
            public ProcessResult handle(InteractionEvent event, PainterPool.Painter painter) throws SnapshotException {
                return takeMaskedSnapshot(painter, event) ? ProcessResult.BitmapTaken : ProcessResult.BitmapNotTaken;
            }
        };
        // One handler instance serves all four situational triggers, and none of them consult
        // snapshotMode.
        processorsByTrigger.put(EventType.EventTrigger.Activity, generalHandler);
        processorsByTrigger.put(EventType.EventTrigger.Fragment, generalHandler);
        processorsByTrigger.put(EventType.EventTrigger.StartScreenName, generalHandler);
        processorsByTrigger.put(EventType.EventTrigger.Dialog, generalHandler);
    }

    @Override
    public ProcessingStatus processTrigger(InteractionEvent event, EventType.EventTrigger trigger) {
        if (!processorsByTrigger.containsKey(trigger)) {
            LOGGER.log('d', "Event due to trigger method %s should not be handled by the snapshot processor", trigger);
            return ProcessingStatus.Processed;
        }

        ScreenStateTracker.ScreenRequest screenRequest = screenStateTracker.getLastScreenRequest();
        // Rules are fetched again only when the tracker's last screen request differs from the
        // event's screen, so the checks below use the current screen's rules.
        if (!event.getScreen().equals(screenRequest)) {
            event.setScreen(screenRequest);
            ScreenRules screenRules = maskingApi.getScreen(screenRequest);
            event.setScreenRules(screenRules);
        }
        if (event.getScreenRules().isSnapshotForbidden()) {
            LOGGER.log('d', "Excluding snapshot on screen state %s as sensitive screen configuration forbid it", event.getScreen());
            event.invalidateSnapshot();
            return ProcessingStatus.Processed;
        }
        if (!shouldSnapshotEvent(trigger)) {
            LOGGER.log('d', "Snapshot should not be taken for this session");
            // Events skipped by the rate limit or by config still carry the last screen's masked
            // regions when unmasking is enabled.
            attachPendingMasks(event);
            return ProcessingStatus.Processed;
        }

        // Without a root view there is nothing to draw.
        View activityView = activityProvider.getRootView();
        if (activityView == null) {
            LOGGER.log('w', "Current application root view is null, can't take screenshot");
            return ProcessingStatus.Processed;
        }

        // Backgrounded apps give Discard rather than Processed.
        if (activityProvider.isInBackground()) {
            LOGGER.log('w', "Taking snapshot when application is in the background is not allowed. event %s is rejected", trigger);
            return ProcessingStatus.Discard;
        }

        // The descriptor is built before locking; its scale goes to the painter, and its
        // translation is used when the bitmap is drawn.
        MaskDescriptor maskDescriptor = maskBuilder.build(scaleFactor, event.getDisplayInfo());
        event.setMaskDescriptor(maskDescriptor);
        boolean lockAcquired = false;
        PainterPool.Painter painter = null;
        try {
            try {
                int painterLockTimeout = getLockTimeout();
                lockAcquired = painterLock.tryLock(painterLockTimeout, TimeUnit.MILLISECONDS);
                if (!lockAcquired) {
                    LOGGER.log('e', "could not acquire lock for painter");
                    event.addDebugInfo("snapshotPainter", "Could not acquire lock for painter");
                    return ProcessingStatus.Processed;
                }
                // An IllegalStateException here is treated as the painter already being in use;
                // lockAcquired is true by then, so the finally block still unlocks.
                painter = painterPool.acquire(activityView.getWidth(), activityView.getHeight(), maskBuilder.getStyle(), maskDescriptor.getScale(), shouldUseAsterisks(event.getScreenRules()));
            } catch (IllegalStateException e) {
                LOGGER.log('e', "painter is already in process, Snapshot should not be taken for this event");
                event.addDebugInfo("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
                return ProcessingStatus.Processed;
            } catch (InterruptedException e) {
                LOGGER.log('e', "could not acquire lock for painter", e);
                event.addDebugInfo("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
                return ProcessingStatus.Processed;
            }

            if (LOGGER.isDebugEnabled()) {
                logScaleFactor(activityView.getWidth(), activityView.getHeight(), maskDescriptor.getScale());
            }
            ProcessResult cbResult;
            try {
                // The handler runs takeMaskedSnapshot, which fills rootViewNames; that is why the
                // debug info is read right after it.
                cbResult = processorsByTrigger.get(trigger).handle(event, painter);

                if (!CollectionUtils.isEmpty(rootViewNames)) {
                    event.addDebugInfo("root_views", rootViewNames.toString());
                }
            } catch (SnapshotException e) {
                LOGGER.log('e', "Snapshot was aborted, this event won't have a snapshot", e);
                return ProcessingStatus.Processed;
            } catch (UiThreadException e) {
                LOGGER.log('e', "Failed to run action on UI thread, this event won't have a snapshot", e);
                return ProcessingStatus.Processed;
            } catch (Exception e) {
                LOGGER.log('e', "Failed taking snapshot", e);
                // Painter may be in some invalid state. Recycling the painter object.
                LOGGER.log('i', "Recycling painter object");
                painterPool.recycle();
                return ProcessingStatus.Discard;
            }

            // BitmapTaken is the only result that goes on to draw the bitmap.
            if (cbResult == ProcessResult.Failure) {
                LOGGER.log('w', "Failed to take a snapshot !!");
                return ProcessingStatus.Discard;
            } else if (cbResult == ProcessResult.BitmapNotTaken) {
                LOGGER.log('d', "Snapshot should not be taken for this event");
                return ProcessingStatus.Processed;
            }
            event.onSnapshotStart();
            // The bitmap is drawn from the painter after masking, offset by the descriptor's
            // translation.
            event.setSnapshot(painter.drawBitmap(maskDescriptor.getTranslation()));
            event.onSnapshotEnd();
            if (processingTimeMillis > cpuThresholds.getProcessingTimeThreshold()) {
                LOGGER.log('s', "cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b",
                        event.getName(), processingTimeMillis, cpuThresholds.getProcessingTimeThreshold(), activityProvider.getScreenHierarchy(), hasFloatWindow);
            }
            return ProcessingStatus.Processed;
        } finally {
            event.setProcessingTime(processingTimeMillis);
            try {

                if (painter != null) {
                    event.setPainterMetrics(painter.getMetrics());
                    painter.release();
                }
            } catch (Exception e) {
                LOGGER.log('e', "Exception when trying to recycle painter object", e);
                // Painter may be in some invalid state. Recycling the painter object.
                LOGGER.log('i', "Recycling painter object");
                painterPool.recycle();
            }
            // Gives the event the last screen's regions when this run stored none of its own.
            if (!event.hasMaskedRegions()) {
                attachPendingMasks(event);
            }
            // Reset instance variables before any re-initialization
            processingTimeMillis = 0;
            hasFloatWindow = false;
            rootViewNames = null;

            // Unlocking a ReentrantLock not held by this thread throws
            // IllegalMonitorStateException, hence the guard.
            if (lockAcquired) {
                painterLock.unlock();
            }
        }
    }

    /**
     * The parameter shadows the field and receives the descriptor's scale; integer division is
     * used, e.g. 1080x1920 at scale 2 logs height 960 and width 540.
     */
    public final void logScaleFactor(int width, int height, int scaleFactor) {
        LOGGER.log('d', "Scale factor %d", scaleFactor);
        LOGGER.log('d', "Current Screen size (width : %d, height : %d)", width, height);
        LOGGER.log('d', "after scale factor Height : %d, Width : %d", height / scaleFactor, width / scaleFactor);
    }

    /**
     * maskDepth chooses the rect extractor; a null asyncElement rect gives width and height 0. The
     * rects are stored on the event before the painter masks them.
     */
    public final void applyMasks(InteractionEvent event, PainterPool.Painter painter, int maskDepth, Collection<ViewMask> maskedViewsForMode, boolean containsAsyncElement, Rect asyncElement) {
        // Mask all views according to thorough mode chosen
        Collection<Rect> maskedRects = filterMaskRects(maskDepth, maskedViewsForMode);
        int asyncElementWidth = asyncElement != null ? asyncElement.width() : 0;
        int asyncElementHeight = asyncElement != null ? asyncElement.height() : 0;
        event.setMaskedRects(maskedRects);
        painter.maskRects(maskedRects, containsAsyncElement, asyncElementHeight, asyncElementWidth);
    }

    /**
     * All always allows; Load allows only while loading; any other value returns false.
     */
    public final Boolean isSnapshotEnabledForMode(){
        if (SnapshotMode.All == snapshotMode)
            return true;
        else if( SnapshotMode.Load == snapshotMode) {
            return activityProvider.isLoading();
        }else
            return false;//Unknown
    }

    @Override
    public void applyConfig(ConfigNode config) {
        snapshotDelayMillis = config.getFloat("minimumSecondsDelayBetweenSnapshot", DEFAULT_DELAY_SECONDS) * 1000;
        snapshotEnabled = config.getBoolean("takeSnapshot", true);
        flutterRenderingEnabled = config.getBoolean("enableFlutterRendering", true);
        maskOnUiThread = config.getBoolean("maskOnUIThread", true);
        maskWithAsterisks = config.getBoolean("asterisksOnTextualMaskingMode", false);
        snapshotMode = EnumUtils.parse(SnapshotMode.class,
                config.getString("snapshotMode", SnapshotMode.All.name()));
    }

    /**
     * Blocks only elements named exactly FlutterActivity, and only while Flutter rendering is
     * disabled in config.
     */
    public boolean isFlutterActivityBlocked(ViewElement handledElement) {
        return "FlutterActivity".equals(handledElement.getName()) && !flutterRenderingEnabled;
    }

    /**
     * The delay applies only to Touch and Web. Example with a 700 ms delay and the last snapshot
     * at 10000: a call at 10500 is refused and leaves the timestamp unchanged, while one at 10800
     * is accepted and records 10800; when snapshots are disabled it returns false and leaves the
     * timestamp alone.
     */
    public final boolean shouldSnapshotEvent(EventType.EventTrigger triggerAction) {
        if (snapshotEnabled) {
            if (EventType.EventTrigger.Touch == triggerAction || EventType.EventTrigger.Web == triggerAction) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastSnapshotTimeMillis < snapshotDelayMillis) {
                    LOGGER.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", snapshotDelayMillis);
                    return false;
                } else {
                    lastSnapshotTimeMillis = currentTime;
                }
            }
        }
        return snapshotEnabled;
    }

    /**
     * Runs a {@link SnapshotTask} on the UI thread which draws the visible view elements with the
     * painter, then masks the bitmap with the masks collected for the event.
     *
     * @param painter painter drawing the snapshot
     * @param event event being processed
     * @return true when snapshot is taken
     */
    public final boolean takeMaskedSnapshot(final PainterPool.Painter painter, final InteractionEvent event) throws SnapshotException {
        // The task's fields are read right after executeOnUiThread returns; this is how draw
        // results and collected masks reach this method.
        SnapshotTask snapshotTask = new SnapshotTask(painter, event);
        taskExecutor.executeOnUiThread(snapshotTask, TASK_TIMEOUT_MS);
        // With a float window the masks were already painted inside the task, so this block only
        // runs otherwise.
        if (!snapshotTask.hasFloatWindow()) {
            // After an async Flutter draw the root is found from the Flutter element's first view,
            // and its masks are applied with the element's bounds treated as async.
            if (snapshotTask.asyncDrawStarted && !CollectionUtils.isNullOrEmpty(event.getViewContext().getRootViews())) {
                View decorView = viewLocator.locate(event.getViewContext().getRootViews(), snapshotTask.asyncElement.getViews(event.getViewContext()).get(0));
                event.getViewContext().setRootView(decorView);
                Collection<ViewMask> maskedViewsForMode = maskCollector.collectViewMasks(event.getScreenRules(), decorView, snapshotTask.asyncElement.isFloating());
                applyMasks(event, painter, computeMaskDepth(event.getScreenRules()), maskedViewsForMode, snapshotTask.asyncDrawStarted,
                        snapshotTask.asyncElement.getVisibleBounds());
            } else {
                if (!CollectionUtils.isNullOrEmpty(event.getViewContext().getRootViews())) {
                    // Without an async draw the root comes from the view resolver, its masks are
                    // applied, and then the task's own collected masks are applied too.
                    View decorView = viewResolver.findRootView(event.getViewContext().getRootViews());
                    event.getViewContext().setRootView(decorView);
                    // currentElement is the last element visited by the task's loop, not
                    // necessarily the one the root view belongs to; null when the loop visited none.
                    Collection<ViewMask> maskedViewsForMode = maskCollector.collectViewMasks(event.getScreenRules(), decorView,
                            snapshotTask.currentElement != null && snapshotTask.currentElement.isFloating());
                    applyMasks(event, painter, computeMaskDepth(event.getScreenRules()), maskedViewsForMode, false, null);
                }
                applyMasks(event, painter, computeMaskDepth(event.getScreenRules()), snapshotTask.maskedViews, false, null);
            }
        }
        // Masked regions come only from the task's maskedViews, not from the root-view masks
        // collected above.
        final Collection<MaskedRegion> currentScreenMaskedRegions = CollectionUtils.transform(snapshotTask.maskedViews, maskExtractor);

        // Stored so that later events skipped by the rate limit can reuse this screen's regions
        // through attachPendingMasks.
        setPendingMasks(currentScreenMaskedRegions);
        event.setMaskedRegions(currentScreenMaskedRegions);

        // Copied into fields because processTrigger reads them for the CPU log and resets them in
        // its finally block.
        processingTimeMillis = snapshotTask.getDrawTimeMillis();
        hasFloatWindow = snapshotTask.hasFloatWindow();
        this.rootViewNames = snapshotTask.messages;

        // False after a timeout or a failed async draw, which the handlers turn into
        // BitmapNotTaken.
        return snapshotTask.isDrawComplete();
    }

    /**
     * Does nothing unless the event's screen rules enable unmasking; it locks the list while
     * handing it to the event.
     */
    public final void attachPendingMasks(InteractionEvent event) {
        if (event.getScreenRules().isUnmaskEnabled()) {
            synchronized (pendingMasks) {
                event.setMaskedRegions(pendingMasks);
            }
        }
    }

    /**
     * Clearing and refilling under one lock means attachPendingMasks never sees a half-updated
     * list; null or empty input just leaves it empty.
     */
    public final void setPendingMasks(Collection<MaskedRegion> currentScreenMaskedRegions) {
        synchronized (pendingMasks) {
            pendingMasks.clear();
            if (!CollectionUtils.isEmpty(currentScreenMaskedRegions)) {
                pendingMasks.addAll(currentScreenMaskedRegions);
            }
        }
    }

    /**
     * Asterisks that represents text will only be configured when :
     * flag is set to true and masking mode is 3.
     *
     * @param screenRules current screen rules
     * @return returns true if the flag is set to true and masking mode is 3 else false will be returned.
     */
    public boolean shouldUseAsterisks(ScreenRules screenRules) {
        return screenRules.getMaskingMode() == ScreenRules.MODE_TEXT && maskWithAsterisks;
    }

    /**
     * processTrigger resets the value to 0 when it finishes, so between calls this returns 0.
     */
    @ActivityNameProvider
    public long getProcessingTime() {
        return processingTimeMillis;
    }

    @Override
    public Collection<Integer> getSupportedTypeIds() {
        return ConfigNode.TRACKED_TYPES;
    }

    /**
     * Chooses the painterLock wait from the calling thread: 20 ms on the UI thread, 500 ms
     * elsewhere.
     */
    public final int getLockTimeout() {
        return threadPolicy.isUiThread() ? SHORT_LOCK_TIMEOUT_MS : LONG_LOCK_TIMEOUT_MS;
    }

    /**
     * applyConfig parses the snapshotMode string into this enum; only the Touch handler consults
     * it.
     */
    public enum SnapshotMode{
        Load,//only at load events
        All//every event
    }

    /**
     * processTrigger maps Failure to Discard and BitmapNotTaken to Processed without a bitmap;
     * only BitmapTaken goes on to draw.
     */
    public enum ProcessResult{
        BitmapTaken,
        BitmapNotTaken,
        Failure
    }

    @Override
    public String toString() {
        return SnapshotProcessor.class.getSimpleName();
    }
}
