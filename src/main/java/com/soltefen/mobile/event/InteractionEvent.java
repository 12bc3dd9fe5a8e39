package com.soltefen.mobile.event;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.config.MaskDescriptor;
import com.soltefen.mobile.events.MaskedRegion;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.screenrules.ScreenRules;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.tracking.ScreenStateTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One recorded event (a touch, a screen start, ...) as it passes the processors and is reported:
 * its trigger, time and screen, the touch (gesture, first and last touch points, location), the
 * touched window and the target found in it, the masked snapshot with its masked rects and regions,
 * debug info and extra data. Processors read and write it on one background thread; the UI-thread
 * snapshot task writes the snapshot fields, hence the volatile ones.
 */
public class InteractionEvent {

    /**
     * Resolves a view's masking flags on the event's screen.
     */
    public interface MaskingResolver {
        VisibilityFlags resolveMasking(View view, String screenName, boolean requiresValidId);
    }

    private final EventType.EventTrigger trigger;
    private final String name;
    private long timestamp = System.currentTimeMillis();

    private volatile ScreenStateTracker.ScreenRequest screen;
    private volatile ScreenRules screenRules;
    private Rect displayInfo;
    private MaskDescriptor maskDescriptor;

    private GestureType gesture;
    private TouchPoint firstTouch;
    private TouchPoint lastTouch;
    private Point location;
    private Point windowOffset;
    private View view;
    private boolean flutter;

    private View targetView;
    private Map<String, Object> targetMetadata;
    private WeakReference<View> scrollableView;

    private final SnapshotState snapshotState = new SnapshotState();
    private volatile Bitmap snapshot;
    private volatile boolean snapshotInvalid;
    private volatile boolean failed;
    private long snapshotStartTime;
    private long snapshotDuration;
    private long processingTime;
    private Object painterMetrics;
    private final List<Rect> maskedRects = Collections.synchronizedList(new ArrayList<Rect>());
    private final List<MaskedRegion> maskedRegions = Collections.synchronizedList(new ArrayList<MaskedRegion>());
    private final Map<String, String> debugInfo = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private Map<String, Object> snapshotInfo;
    private final Map<String, Object> data = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    /**
     * @param trigger what caused the event
     * @param name    the event's name (the screen name for screen events)
     * @param screen  the screen shown when the event happened; null means none yet
     */
    public InteractionEvent(EventType.EventTrigger trigger, String name, ScreenStateTracker.ScreenRequest screen) {
        this.trigger = trigger;
        this.name = name;
        this.screen = screen != null ? screen : new ScreenStateTracker.ScreenRequest(null, null, null);
    }

    public EventType.EventTrigger getTrigger() {
        return trigger;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // ---- screen

    public ScreenStateTracker.ScreenRequest getScreen() {
        return screen;
    }

    public void setScreen(ScreenStateTracker.ScreenRequest screen) {
        this.screen = screen;
    }

    public ScreenStateTracker.ScreenRequest getScreenRequest() {
        return getScreen();
    }

    public void setScreenRequest(ScreenStateTracker.ScreenRequest screen) {
        setScreen(screen);
    }

    public ScreenRules getScreenRules() {
        return screenRules;
    }

    public void setScreenRules(ScreenRules screenRules) {
        this.screenRules = screenRules;
    }

    /**
     * Flags of a view under the event's screen rules.
     */
    public MaskingResolver getMaskingResolver() {
        return new MaskingResolver() {
            @Override
            public VisibilityFlags resolveMasking(View view, String screenName, boolean requiresValidId) {
                return screenRules.getViewFlags(view, screenName != null ? screenName : screen.getScreenName(), requiresValidId);
            }
        };
    }

    /**
     * The frame of the activity window on screen, or null when unknown (taken as the origin).
     */
    public Rect getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(Rect displayInfo) {
        this.displayInfo = displayInfo;
    }

    public void setMaskDescriptor(MaskDescriptor maskDescriptor) {
        this.maskDescriptor = maskDescriptor;
    }

    // ---- touch

    /**
     * Never null for a Touch event.
     */
    public GestureType getGesture() {
        return gesture;
    }

    public void setGesture(GestureType gesture) {
        this.gesture = gesture;
    }

    public TouchPoint getFirstTouch() {
        return firstTouch;
    }

    /**
     * Also makes the touch's first point the event's location when none is set, so shifting one
     * shifts both.
     */
    public void setFirstTouch(TouchPoint firstTouch) {
        this.firstTouch = firstTouch;
        if (location == null && firstTouch != null) {
            location = firstTouch.getFirstLocation();
        }
    }

    public TouchPoint getLastTouch() {
        return lastTouch;
    }

    public void setLastTouch(TouchPoint lastTouch) {
        this.lastTouch = lastTouch;
    }

    public TouchPoint getStartPoint() {
        return getFirstTouch();
    }

    public TouchPoint getEndPoint() {
        return getLastTouch();
    }

    /**
     * Where the touch happened, in the touched window's frame until adjusted; the same Point as the
     * first touch's first point.
     */
    public Point getLocation() {
        return location;
    }

    public void setWindowOffset(Point windowOffset) {
        this.windowOffset = windowOffset;
    }

    /**
     * The root view of the touched window.
     */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getRootView() {
        return getView();
    }

    public View getWindowView() {
        return getView();
    }

    public boolean isFlutter() {
        return flutter;
    }

    public void setFlutter(boolean flutter) {
        this.flutter = flutter;
    }

    /**
     * A Flutter event, or one whose plugin root (Flutter or Compose) is known.
     */
    public boolean isPluginEvent() {
        return flutter || snapshotState.getFramework() != SnapshotState.FRAMEWORK_NATIVE;
    }

    /**
     * Whether the touched window's root is sensitive under the event's screen rules.
     */
    public boolean isSecured() {
        return view != null && screenRules != null && getMaskingResolver().resolveMasking(view, null, false).isSensitive();
    }

    // ---- result of the target search

    public View getTargetView() {
        return targetView;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public Map<String, Object> getTargetMetadata() {
        return targetMetadata;
    }

    public void setTargetMetadata(Map<String, Object> targetMetadata) {
        this.targetMetadata = targetMetadata;
    }

    public View getScrollableView() {
        return scrollableView != null ? scrollableView.get() : null;
    }

    public void setScrollableView(WeakReference<View> scrollableView) {
        this.scrollableView = scrollableView;
    }

    // ---- view state

    public SnapshotState getViewContext() {
        return snapshotState;
    }

    public SnapshotState getPluginSnapshot() {
        return snapshotState;
    }

    public SnapshotState getPluginTreeInfo() {
        return snapshotState;
    }

    // ---- snapshot

    /**
     * The masked snapshot, or null when none was taken or it was invalidated.
     */
    public Bitmap getSnapshot() {
        return snapshot;
    }

    /**
     * Ignored once the snapshot was invalidated: an invalidated event never carries an image.
     */
    public void setSnapshot(Bitmap snapshot) {
        if (!snapshotInvalid) {
            this.snapshot = snapshot;
        }
    }

    public void invalidateSnapshot() {
        snapshotInvalid = true;
        snapshot = null;
    }

    /**
     * Capturing the event's view state failed; its snapshot could not be masked, so it is
     * dropped too.
     */
    public void markFailed() {
        failed = true;
        invalidateSnapshot();
    }

    public boolean isFailed() {
        return failed;
    }

    public void onSnapshotStart() {
        snapshotStartTime = System.currentTimeMillis();
    }

    public void onSnapshotEnd() {
        snapshotDuration = System.currentTimeMillis() - snapshotStartTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public void setPainterMetrics(Object painterMetrics) {
        this.painterMetrics = painterMetrics;
    }

    /**
     * The rects masked in the snapshot, in screen pixels; null entries are skipped.
     */
    public void setMaskedRects(Collection<Rect> rects) {
        synchronized (maskedRects) {
            maskedRects.clear();
            if (rects != null) {
                for (Rect rect : rects) {
                    if (rect != null) {
                        maskedRects.add(new Rect(rect));
                    }
                }
            }
        }
    }

    public List<Rect> getMaskedRects() {
        synchronized (maskedRects) {
            return new ArrayList<>(maskedRects);
        }
    }

    public void setMaskedRegions(Collection<MaskedRegion> regions) {
        synchronized (maskedRegions) {
            maskedRegions.clear();
            if (regions != null) {
                for (MaskedRegion region : regions) {
                    if (region != null) {
                        maskedRegions.add(region);
                    }
                }
            }
        }
    }

    public boolean hasMaskedRegions() {
        return !maskedRegions.isEmpty();
    }

    // ---- reported extras

    /**
     * A second message under the same key is appended to the first.
     */
    public void addDebugInfo(String key, String value) {
        synchronized (debugInfo) {
            String previous = debugInfo.get(key);
            debugInfo.put(key, previous == null ? value : previous + "; " + value);
        }
    }

    public Map<String, String> getDebugInfo() {
        synchronized (debugInfo) {
            return new LinkedHashMap<>(debugInfo);
        }
    }

    public Map<String, Object> getSnapshotInfo() {
        return snapshotInfo;
    }

    public void setSnapshotInfo(Map<String, Object> snapshotInfo) {
        this.snapshotInfo = snapshotInfo;
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        synchronized (data) {
            return new LinkedHashMap<>(data);
        }
    }

    @Override
    public String toString() {
        return "InteractionEvent{" + trigger + ", " + name + ", screen=" + (screen != null ? screen.getScreenName() : null)
                + (gesture != null ? ", " + gesture + " at " + location : "") + "}";
    }
}
