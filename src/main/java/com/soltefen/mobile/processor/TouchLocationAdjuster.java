package com.soltefen.mobile.processor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.ui.ActivityProvider;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.app.WindowInfo;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.snapshot.SnapshotSettings;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.common.ActivityNameProvider;
import com.soltefen.mobile.view.ViewUtils;

/**
 * Adjusts the touch locations of dialogs, floating windows, popups and plugin views so they are
 * relative to the activity's root view, and updates the render size of the snapshot.
 */
public class TouchLocationAdjuster extends BaseSnapshotProcessor {
    private static final Logger LOG = LogFactory.getLogger(TouchLocationAdjuster.class);

    private final ActivityProvider activityProvider = (ActivityProvider) serviceContext.getService(2);
    private final SnapshotSettings renderSizeUpdater = (SnapshotSettings) serviceContext.getService(13);
    protected final boolean suppressAdjust;

    @ActivityNameProvider
    public TouchLocationAdjuster(ServiceContext serviceContext) {
        this(serviceContext, false);
    }

    public TouchLocationAdjuster(ServiceContext serviceContext, boolean suppressAdjust) {
        super(serviceContext);
        this.suppressAdjust = suppressAdjust;
    }

    /**
     * Scales coord by target/source. With target 1080, source 540 and coord 100 the result is 200.
     * A source of 0 does not throw: the float division gives infinity or NaN, which Math.round
     * turns into Integer.MAX_VALUE or 0.
     */
    protected int scaleCoordinate(int coord, int target, int source) {
        return Math.round((float)target / (float)source * coord);
    }

    @Override
    public ProcessResult process(InteractionEvent event, EventType.EventTrigger trigger) {
        if (EventType.EventTrigger.Debug == trigger) {
            return ProcessResult.Processed;
        }

        final View activityRootView = activityProvider.getRootView();
        WindowInfo.WindowType windowType = activityProvider.getWindowType();
        // Window offsets are applied before the plugin scaling below, so scaling works on
        // locations already relative to the activity.
        if (EventType.EventTrigger.Touch == trigger) {
            switch (windowType) {
                case Dialog:
                case FloatingWindow:
                    adjustDialogTouch(event, activityRootView);
                    break;
                case Popup:
                    adjustPopupTouch(event);
                    break;
                default:
                    break;
            }
        }
        boolean processingRequired = isProcessingRequired(event);
        // The render size follows the plugin view when the touch will be scaled to it, otherwise
        // the activity root view.
        updateRenderSize(processingRequired ? event.getPluginSnapshot().getPluginView() : activityRootView);
        if (processingRequired && EventType.EventTrigger.Touch == trigger) {
            adjustActivityPodTouch(event, activityRootView);
        }
        return ProcessResult.Processed;
    }

    /**
     * Moves the point in place by the offset of relativeRect from originalRect. With originalRect
     * left 0 and relativeRect left 100, x 20 becomes 120.
     */
    private void shiftTouchPoint(Point point, Rect originalRect, Rect relativeRect) {
        //Update the touch and the swipes with correct offset relative to non dialog view.
        int newX = point.x + (relativeRect.left - originalRect.left);
        int newY = point.y + (relativeRect.top - originalRect.top);
        LOG.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", point.x, point.y, newX, newY);
        point.x = newX;
        point.y = newY;
    }

    private void updateRenderSize(View view){
        if(null == view){
            LOG.log('e', "Cant update render size root view is null");
        }else {
            renderSizeUpdater.setRenderSize(view.getWidth(),view.getHeight());
        }
    }

    /*
    In the case that we are in a dialog we should calculate the offset between the top-left position
    of the activity's view and the top-left position of our dialog, and add it to the event's location
    so it will be relative to the activity's view.
     */
    protected void adjustDialogTouch(InteractionEvent msg, final View rootView) {
        View touchedView = msg.getRootView();
        if (null != touchedView) {
            // viewBounds is the activity root and rootViewBounds the touched window, so points
            // move by the window's offset from the activity.
            Rect viewBounds = ViewUtils.getVisibleBounds(rootView);
            Rect rootViewBounds = ViewUtils.getVisibleBounds(touchedView);
            shiftTouchPoint(msg.getLocation(), viewBounds, rootViewBounds);

            if (GestureType.hasMultiplePoints(msg.getGesture())) {
                TouchPoint firstPoint = msg.getFirstTouch();
                TouchPoint lastPoint = msg.getLastTouch();
                Point first;
                Point last;
                // Every last-touch point is shifted, but index 0 of the first touch is not shifted
                // in this loop. lastPoint must hold at least as many points as firstPoint.
                for (int i = 0; i < firstPoint.size(); i++) {
                    first = firstPoint.getPoint(i);
                    last = lastPoint.getPoint(i);
                    if (i > 0) {
                        shiftTouchPoint(first, viewBounds, rootViewBounds);
                    }

                    shiftTouchPoint(last, viewBounds, rootViewBounds);
                }
            }
        }
    }

    /*
    In case that we are in a Popup we should get the relative location of the selected touch compared to the
    activity's root view.
    To do this, we need to get the popup's visible bounds which should be relative to the activity's root view.
    Now that we have the popup's location, we can add them the current touch's location providing the result
    that will be relative to the activity's root view.
    Here's an example:
    Touch location: X:4, Y:5
    Popup location: X:50, Y:60
    Relative location should be: X:54, Y:65
     */
    protected void adjustPopupTouch(InteractionEvent msg) {
        final View root = msg.getRootView();
        if (null == root) {
            LOG.log('w', "Root view for popup window is null!");
            return;
        }

        Rect viewBounds = ViewUtils.getVisibleBounds(root);
        // The popup's top-left is stored as the window offset before the touch location is moved
        // by it.
        Point original = new Point(viewBounds.left, viewBounds.top);
        msg.setWindowOffset(original);
        Point touchLocation = msg.getLocation();
        touchLocation.x = original.x + touchLocation.x;
        touchLocation.y = original.y + touchLocation.y;
    }

    protected boolean isProcessingRequired(InteractionEvent event) {
        return !suppressAdjust && event.getPluginSnapshot().getRenderView() != null;
    }

    private void adjustActivityPodTouch(InteractionEvent msg, View activityRootView) {
        // Scale the event's location from the plugin's root view to the activity's root view
        View pluginView = msg.getPluginSnapshot().getPluginView();
        if (null != pluginView) {
            Rect viewBounds = ViewUtils.getVisibleBounds(activityRootView);
            LOG.log('d', "Adjusting ActivityPod visibleBounds Width:%d, Height:%d)", viewBounds.width(), viewBounds.height());
            Rect pluginViewPos = ViewUtils.getVisibleBounds(pluginView);
            LOG.log('d', "Adjusting pluginViewPos visibleBounds Width:%d, Height:%d)", pluginViewPos.width(), pluginViewPos.height());

            Point eventLocation = msg.getLocation();
            int newX = scaleCoordinate(eventLocation.x, viewBounds.width(), pluginViewPos.width());
            int newY = scaleCoordinate(eventLocation.y, viewBounds.height(), pluginViewPos.height());
            LOG.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", eventLocation.x, eventLocation.y, newX, newY);
            eventLocation.x = newX;
            eventLocation.y = newY;

            // Scale the first location too when it is a separate point
            Point firstLocation = msg.getFirstTouch().getFirstLocation();
            // Reference comparison: the first location can be the same Point object as the event
            // location. In that case it has already been scaled, and scaling it again would double
            // the factor.
            if (firstLocation != eventLocation) {
                newX = scaleCoordinate(firstLocation.x, viewBounds.width(), pluginViewPos.width());
                newY = scaleCoordinate(firstLocation.y, viewBounds.height(), pluginViewPos.height());
                LOG.log('d', "Adjusting getFirstLocation from (%d, %d) to (%d, %d)", firstLocation.x, firstLocation.y, newX, newY);
                firstLocation.x = newX;
                firstLocation.y = newY;
            }
        }
    }
}
