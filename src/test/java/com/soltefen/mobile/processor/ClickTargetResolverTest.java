/*
 * Robolectric tests drive ClickTargetResolver.processEvent with synthetic taps over hand-laid-out
 * view trees and check which view becomes the event's target and which becomes its scroll
 * container. Views are attached and positioned with place, and tap builds an InteractionEvent
 * whose first and last touch sit on one point. One test subclasses the resolver, overriding
 * isTappable and resolveTargetView, to check the fallback when the resolved view offers nothing to
 * tap. Another test expects a ClickException for a point outside the root.
 */
package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.exceptions.ClickException;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.view.tags.CustomViewTagger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickTargetResolverTest {

    /**
     * The application context comes from Robolectric, so views can be built without an activity or
     * window.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh resolver.
     */
    private final ClickTargetResolver resolver =
            new ClickTargetResolver(new ServiceContext(), null, new ViewTraverser<View>(), new CustomViewTagger());

    /**
     * Adds the child when a parent is given, then sets its bounds directly in parent coordinates.
     * No measure pass runs, so the bounds come only from these four numbers. With a null parent
     * the view becomes a detached root.
     */
    private static <T extends View> T place(ViewGroup parent, T child, int l, int t, int r, int b) {
        if (parent != null) {
            parent.addView(child);
        }
        // Layout runs after addView, because adding a view requests a new layout.
        child.layout(l, t, r, b);
        return child;
    }

    /**
     * Both touch points are the same, so the gesture has no movement. processEvent writes its
     * result into the event, and the event is returned so the caller can read the target. A
     * ClickException from the resolver propagates to the caller.
     */
    private InteractionEvent tap(View root, int x, int y) throws ClickException {
        InteractionEvent event = new InteractionEvent(EventType.EventTrigger.Touch, "tap", null);
        event.setView(root);
        event.setGesture(GestureType.Tap);
        event.setFirstTouch(new TouchPoint(new Point(x, y)));
        event.setLastTouch(new TouchPoint(new Point(x, y)));
        resolver.processEvent(event, EventType.EventTrigger.Touch);
        return event;
    }

    @Test
    public void clickableGroupWinsOverItsIconAndTheScrollContainerIsKept() throws Exception {
        // The root scroll container covers 0..1000 on both axes.
        ScrollView scroll = place(null, new ScrollView(context), 0, 0, 1000, 1000);
        // This group spans the top 200 pixels, so the tap at (50, 50) falls inside it.
        LinearLayout button = place(scroll, new LinearLayout(context), 0, 0, 1000, 200);
        // Only the group is clickable; the icon below it is not.
        button.setClickable(true);
        // The icon covers 10..90, so the same tap point also lies inside this leaf.
        place(button, new ImageView(context), 10, 10, 90, 90);

        InteractionEvent event = tap(scroll, 50, 50);

        // The clickable group is chosen even though the deeper icon holds the point.
        assertSame(button, event.getTargetView());
        // The scroll container is reported on its own, next to the target.
        assertSame(scroll, event.getScrollableView());
    }

    @Test
    public void tallNarrowLeafEndsTheSearchWhereverItSits() throws Exception {
        // The leaf is taller than half the root but narrower than half: not "within half", so the
        // search stops at it, also when its right edge lies past the root's middle.
        FrameLayout root = place(null, new FrameLayout(context), 0, 0, 1000, 1000);
        // The view is 100 wide (600..700), against half the root width of 500, and 600 tall, more
        // than 500.
        TextView tall = place(root, new TextView(context), 600, 0, 700, 600);
        // This later sibling also contains the tap at (620, 20), yet the search never reaches it.
        place(root, new TextView(context), 600, 0, 650, 50);

        assertSame(tall, tap(root, 620, 20).getTargetView());
    }

    @Test
    public void aPluginTargetKeepsItsMetadataWhenTheResolvedViewHoldsNoTarget() throws Exception {
        FrameLayout root = place(null, new FrameLayout(context), 0, 0, 1000, 1000);
        TextView label = place(root, new TextView(context), 0, 0, 100, 100);
        // This view is never attached to the root, and it is hidden below.
        View resolved = place(null, new View(context), 0, 0, 100, 100);
        resolved.setVisibility(View.INVISIBLE); // nothing to tap in it
        // The forced isTappable and the fixed resolveTargetView send every tap to the invisible
        // view.
        ClickTargetResolver pluginResolver = new ClickTargetResolver(new ServiceContext(), null, new ViewTraverser<View>(), new CustomViewTagger()) {
            @Override
            protected boolean isTappable(View targetView) {
                return true;
            }

            @Override
            protected View resolveTargetView(InteractionEvent interactionEvent, View targetView) {
                return resolved;
            }
        };
        // These steps repeat the tap helper, but against pluginResolver.
        InteractionEvent event = new InteractionEvent(EventType.EventTrigger.Touch, "tap", null);
        event.setView(root);
        event.setGesture(GestureType.Tap);
        event.setFirstTouch(new TouchPoint(new Point(50, 50)));
        event.setLastTouch(new TouchPoint(new Point(50, 50)));
        pluginResolver.processEvent(event, EventType.EventTrigger.Touch);

        // Because the resolved view holds no target, the label under the point is kept.
        assertSame(label, event.getTargetView());
        // The metadata names the label's simple class, not the class of the resolved view.
        assertEquals("TextView", event.getTargetMetadata().get("viewClass"));
    }

    @Test
    public void tapOutsideTheWindowHasNoTarget() throws Exception {
        FrameLayout root = place(null, new FrameLayout(context), 0, 0, 1000, 1000);
        place(root, new TextView(context), 0, 0, 100, 100);
        try {
            // x = 1500 lies past the root's right edge at 1000.
            tap(root, 1500, 50);
            // The test fails if processEvent returns normally.
            fail("expected ClickException");
        } catch (ClickException expected) {
        }
    }
}
