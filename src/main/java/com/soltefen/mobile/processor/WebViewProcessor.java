/*
 * In hybrid mode, when a Flutter recorder is configured, drops Flutter touch events that land on a
 * WebView. It walks the event's window view and stops at the first WebView found. It schedules
 * that view to be tracked after a 200 ms delay and uses its visible bounds to test the event
 * location and the first and last touch points. A hit on any of them discards the event. Other
 * triggers, events without a WebView, and events outside its bounds are returned as Processed;
 * Crash and Debug triggers return at once.
 */
package com.soltefen.mobile.processor;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.conf.AppConfig;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.tasks.callback.ScheduledTask;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.view.ViewUtils;

public class WebViewProcessor extends BaseSnapshotProcessor {
    final ViewTraverser<View> viewWalker;
    final TaskExecutor executor;
    /**
     * Read once in the constructor from the isHybridMode setting, with false as the default.
     */
    final Boolean isHybridMode;
    final FlutterTreeRecorder flutterTreeRecorder;
    private static final Logger LOG = LogFactory.getLogger(WebViewProcessor.class);

    public WebViewProcessor(AppConfig config, FlutterTreeRecorder flutterTreeRecorder, TaskExecutor executor, ViewTraverser<View> viewWalker) {
        this.viewWalker = viewWalker;
        this.isHybridMode = config.get("isHybridMode", Boolean.FALSE);
        this.executor = executor;
        this.flutterTreeRecorder = flutterTreeRecorder;
    }

    @Override
    public ProcessResult process(InteractionEvent usrEvent, EventType.EventTrigger trigger) {
        // Crash and Debug events are never filtered.
        if (trigger == EventType.EventTrigger.Crash || trigger == EventType.EventTrigger.Debug) {
            return ProcessResult.Processed;
        }
        if (isHybridMode) {
            if (flutterTreeRecorder != null) {
                if (usrEvent.isFlutter()) {
                    // A new collector per event, because it holds the bounds found in a single
                    // traversal.
                    WebViewRectCollector collector = new WebViewRectCollector(executor);
                    viewWalker.traverse(usrEvent.getWindowView(), collector);
                    // The bounds stay null when no WebView is found, or when scheduling threw
                    // before they were set; either way the event is kept.
                    if (collector.visibleBounds != null) {
                        if (trigger == EventType.EventTrigger.Touch) {
                            if (usrEvent.getLocation() != null) {
                                // Each point is tested on its own, and the first one inside the
                                // WebView bounds discards the event.
                                if (collector.visibleBounds.contains(usrEvent.getLocation().x, usrEvent.getLocation().y)) {
                                    return ProcessResult.Discard;
                                }
                            }

                            if (usrEvent.getFirstTouch() != null) {
                                // Touch coordinates are rounded to the nearest int for
                                // Rect.contains, which excludes the right and bottom edges. An x
                                // of 99.6 becomes 100, which falls outside a rect whose right edge
                                // is 100.
                                if (collector.visibleBounds.contains(Math.round(usrEvent.getFirstTouch().getX()), Math.round(usrEvent.getFirstTouch().getY()))) {
                                    return ProcessResult.Discard;
                                }
                            }
                            if (usrEvent.getLastTouch() != null) {
                                if (collector.visibleBounds.contains(Math.round(usrEvent.getLastTouch().getX()), Math.round(usrEvent.getLastTouch().getY()))) {
                                    return ProcessResult.Discard;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ProcessResult.Processed;
    }

    static class WebViewRectCollector extends ViewTraverser.TraversalVisitor {
        final TaskExecutor executor;
        /**
         * null until a WebView is visited.
         */
        Rect visibleBounds;

        WebViewRectCollector(TaskExecutor executor) {
            this.executor = executor;
        }

        @Override
        public ViewTraverser.VisitResult visitView(final View view, int depth) {
            if (view instanceof WebView) {
                try {
                    // Tracking runs later as a scheduled task with a 200 ms delay, and errors
                    // inside it are only logged.
                    executor.schedule(new ScheduledTask() {
                        @Override
                        public void execute() {
                            try {
                                Glassbox.trackView(view);
                            } catch (Exception e) {
                                LOG.log('e', "error trying to track web view for flutter", e);
                            }
                        }
                    }, 200L);
                    // The bounds are computed right away during traversal, not in the delayed
                    // task.
                    visibleBounds = ViewUtils.getVisibleBounds(view);
                } catch (Exception e) {
                    LOG.log('e', "error trying to track web view for flutter", e);
                }
                // Stopping here means only the first WebView in traversal order is tracked and
                // used for the bounds test.
                return ViewTraverser.VisitResult.Stop;
            }
            return ViewTraverser.VisitResult.Continue;
        }
    }
}
