/*
 * Tests SnapshotProcessor on a real activity: processTrigger with an Activity trigger should
 * produce a bitmap in which the bounds of sensitive views are filled with the mask color.
 * processor() attaches the activity tracker and registers it together with the executor, snapshot
 * settings, CPU thresholds, screen tracker and window finder, then builds the processor with a
 * MaskBuilder that uses MASK. event() attaches mode 2 screen rules, so only the EditText is
 * expected to be masked. The second test removes the element factory and sets a render view, and
 * checks that this path still reports Processed.
 */
package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.config.MaskBuilder;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.screenrules.ScreenRules;
import com.soltefen.mobile.snapshot.SnapshotSettings;
import com.soltefen.mobile.state.CpuThresholds;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.tracking.ScreenStateTracker;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.ui.ActivityTracker;
import com.soltefen.mobile.ui.ElementFactory;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SnapshotProcessorTest {

    /**
     * This fill color is passed to MaskBuilder, and pixels are compared against it.
     */
    private static final int MASK = 0xFF00FF00;

    @Test
    public void snapshotOfAScreenHasTheSensitiveViewsRectFilled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(activity);
        label.setText("shown");
        EditText input = new EditText(activity);
        // The two rows are 300 by 100 each and stack vertically, so their bounds do not overlap.
        layout.addView(label, new LinearLayout.LayoutParams(300, 100));
        layout.addView(input, new LinearLayout.LayoutParams(300, 100));
        activity.setContentView(layout);
        // Idling the main looper runs the pending layout, so the views have bounds before the
        // snapshot is taken.
        shadowOf(Looper.getMainLooper()).idle();

        InteractionEvent event = event();
        assertEquals(ProcessingStatus.Processed, processor(activity).processTrigger(event, EventType.EventTrigger.Activity));
        // The expected rectangles come from the same visible-bounds helper, computed after
        // processing.
        Rect inputRect = ViewUtils.getVisibleBounds(input);
        Rect labelRect = ViewUtils.getVisibleBounds(label);
        // Only the input field's rectangle is recorded as masked.
        assertEquals(Collections.singletonList(inputRect), event.getMaskedRects());
        Bitmap snapshot = event.getSnapshot();
        // The pixel at the input's center carries the mask color, while the label's center pixel
        // below does not.
        assertEquals(MASK, snapshot.getPixel(inputRect.centerX(), inputRect.centerY()));
        assertNotEquals(MASK, snapshot.getPixel(labelRect.centerX(), labelRect.centerY()));
    }

    @Test
    public void aRenderTreeIsMaskedWhenNoWindowElementIsDrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnapshotProcessor processor = processor(activity);
        // This must come after processor(activity), because processor() installs a new element
        // factory.
        ActivityTracker.getInstance().setElementFactory(null); // no window element to draw
        InteractionEvent event = event();
        // The render view is a detached layout with no children.
        event.getViewContext().setRenderView(new LinearLayout(activity));
        assertEquals(ProcessingStatus.Processed, processor.processTrigger(event, EventType.EventTrigger.Activity));
    }

    /**
     * The services and tracker are shared between processor() and event() within one test, so the
     * event reads the tracker the processor was given.
     */
    private final ServiceContext services = new ServiceContext();
    private final ScreenStateTracker tracker = new ScreenStateTracker();

    private SnapshotProcessor processor(Activity activity) {
        TaskExecutor executor = new TaskExecutor();
        ActivityTracker activities = ActivityTracker.getInstance();
        activities.attach(activity.getApplication(), activity);
        activities.setElementFactory(new ElementFactory(ReflectionUtils.getInstance(), services));
        services.register(1, activities);
        services.register(9, executor);
        services.register(13, new SnapshotSettings(1));
        services.register(25, new CpuThresholds(1000));
        services.register(28, tracker);
        services.register(33, new WindowFinder());
        // The executor's isUiThread is passed as a method reference.
        return new SnapshotProcessor(new PainterPool(), new MaskBuilder(MASK, 4096), services,
                new MaskCollector(new ViewTraverser<View>()), executor::isUiThread);
    }

    /** Mode 2 masks input fields. */
    private InteractionEvent event() {
        // The event carries the tracker's last screen request.
        InteractionEvent event = new InteractionEvent(EventType.EventTrigger.Activity, "Main", tracker.getLastScreenRequest());
        event.setScreenRules(new ScreenRules("Main", 2, null, null, null, false, 0, false, 0));
        return event;
    }
}
