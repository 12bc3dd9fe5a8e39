/*
 * For Flutter events whose snapshot has no render view yet, finds the Flutter host view and fills
 * in the snapshot's render view. If the snapshot holds no cached surfaces, it captures the Flutter
 * tree asynchronously through the recorder under a one-second timeout. Otherwise it resolves the
 * render surface from the cached surfaces. Crash and Debug triggers pass through unchanged. A
 * capture error, timeout or interruption only marks the event failed and adds debug info; the
 * event is discarded only when resolving from cached surfaces returns null.
 */
package com.soltefen.mobile.processor;

import android.view.View;

import com.soltefen.mobile.ui.ElementFactory;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.event.SnapshotState;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.tasks.callback.TaskResult;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.common.ViewCallback;
import com.soltefen.mobile.view.ViewUtils;

public class FlutterTreeProcessor extends BaseSnapshotProcessor {
    private static final Logger LOG = LogFactory.getLogger(FlutterTreeProcessor.class);
    private final FlutterTreeRecorder flutterTreeRecorder;
    private final WindowFinder windowFinder;
    private final TaskExecutor executor;

    public FlutterTreeProcessor(FlutterTreeRecorder flutterTreeRecorder, TaskExecutor executor, WindowFinder windowFinder) {
        this.flutterTreeRecorder = flutterTreeRecorder;
        this.executor = executor;
        this.windowFinder = windowFinder;
    }

    @Override
    public ProcessResult process(final InteractionEvent event, EventType.EventTrigger trigger) {
        // Crash and Debug events skip Flutter tree work entirely.
        if (trigger == EventType.EventTrigger.Crash || trigger == EventType.EventTrigger.Debug) {
            return ProcessResult.Processed;
        }
        final SnapshotState snapshot = event.getPluginSnapshot();
        // A render view already on the snapshot means it was resolved before, so nothing more is
        // done.
        if (event.isFlutter() && snapshot.getRenderView() == null) {
            View pluginView = snapshot.getPluginView();
            if (pluginView == null) {
                // Falls back to searching the content view for a view of the Flutter class name,
                // down to the maximum depth. The result is stored on the snapshot even when the
                // search finds nothing.
                pluginView = ViewUtils.getViewByTypeRecursively(ViewUtils.getContentView(event.getRootView()), ElementFactory.flutterViewClassName, ElementFactory.maxSearchDepth);
                snapshot.setPluginView(pluginView, false, SnapshotState.FRAMEWORK_FLUTTER);
            }
            if (pluginView != null) {
                // No cached surfaces, so capture the Flutter tree
                if (CollectionUtils.isEmpty(snapshot.getSurfaces())) {
                    try {
                        // onReady starts the capture, and onTimeout runs if the 1000 ms limit
                        // passes. In either outcome of the capture, the callback completes the
                        // TaskResult it was given.
                        executor.runWithTimeout(new TaskExecutor.TaskCallback() {
                            @Override
                            public void onReady(final TaskResult result) {
                                flutterTreeRecorder.captureViewTree(new ViewCallback<View>() {
                                    @Override
                                    public void onResult(View view, boolean success, Exception exception) {
                                        if(success) {
                                            // On success the captured view becomes the snapshot's
                                            // render view, which later processors check for.
                                            snapshot.setRenderView(view);
                                        }else{
                                            event.markFailed();
                                            // The exception may be null on failure, so its message
                                            // is read only when it is present.
                                            event.addDebugInfo("Flutter_FlutterProcessor_1", "error: "+exception+" "+(exception != null ? exception.getMessage() : " ") );
                                        }
                                        if (result != null) {
                                            result.complete();
                                        }
                                    }
                                }, windowFinder, snapshot, snapshot.getPluginView());
                            }

                            @Override
                            public void onTimeout() {
                                LOG.log('e', "timeout trying to get flutter tree");
                                event.markFailed();
                                event.addDebugInfo("Flutter_FlutterProcessor_2", "timeout!!: " );
                            }
                        }, 1000L);
                    } catch (InterruptedException e) {
                        // An interrupted wait is treated like a failed capture: the event is
                        // marked failed but still returned as Processed.
                        LOG.log('e', "error trying to get flutter tree", e);
                        event.markFailed();
                        event.addDebugInfo("Flutter_FlutterProcessor_3", "error: " + e.getMessage());

                    }
                }else{
                    // Resolve the render surface from the cached surfaces
                    View renderSurface = flutterTreeRecorder.resolveRenderSurface(snapshot, pluginView);
                    if (renderSurface == null) {
                        // When cached surfaces exist but none resolves to a render surface, the
                        // event is dropped.
                        return ProcessResult.Discard;
                    }
                    snapshot.setRenderView(renderSurface);
                }
            }
        }
        // Also reached after a capture failure or timeout, because those cases only mark the
        // event.
        return ProcessResult.Processed;
    }
}
