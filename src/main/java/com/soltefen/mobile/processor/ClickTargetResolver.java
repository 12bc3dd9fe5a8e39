/*
 * Finds which on-screen view an interaction event hit by walking the view tree from the event's
 * view with a visitor chosen by gesture type. Tap-like gestures use TapTraversal and scroll or
 * swipe gestures use ScrollTraversal. Both record candidates into the one shared TapTracker, which
 * traverseTapTarget empties after each walk. processEvent handles only touch triggers. If the hit
 * view is a plugin view, it builds a plugin tree through ViewInspector and walks again from the
 * view that tree resolves, then stores the target, its metadata and any scrollable container on
 * the event; for WebView targets it may also realign the screen request or discard the event.
 * applyConfig sets the tap radius and the textual-search flag that later walks read.
 */
package com.soltefen.mobile.processor;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltefen.mobile.HybridConfig;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.collections.Reducer;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.exceptions.ClickException;
import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screenrules.MaskingApi;
import com.soltefen.mobile.touch.TouchPoint;
import com.soltefen.mobile.tracking.ScreenStateTracker;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.CustomViewTagger;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Every traversal this resolver runs writes into the same tapTracker field, so each walk must be
 * followed by consume before the next one starts; traverseTapTarget pairs the two calls so that
 * leftover candidates never leak into the next event.
 */
public class ClickTargetResolver extends BaseSnapshotProcessor implements ConfigListener {

    /**
     * Used by ScrollTraversal to test for the three plain layout classes; the default
     * implementation below compares exact classes, so a subclass of FrameLayout does not match.
     */
    interface ViewTypeMatcher {
        boolean matches(View view, Class<? extends ViewGroup> viewClass);
    }

    /**
     * Holds only the most recent candidate of a traversal: each record call overwrites the
     * previous view and metadata, so the last view recorded before the walk ends is the result.
     */
    static class TapTracker {
        private View tapView;
        private Map<String, Object> metadata;
        /**
         * Number of record calls since the last consume, stored in the metadata as "depth"; for
         * example three records in one walk give the final metadata depth 3.
         */
        private int count = 0;

        int getCount() {
            return count;
        }

        /**
         * A fresh map is built on every record, so an earlier candidate's metadata never carries
         * over; view must be non-null because its class name is read.
         */
        private Map<String, Object> buildMetadata(String event, String viewSet, int count, View view) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("event", event);
            metadata.put("viewSet", viewSet);
            metadata.put("depth", count);
            metadata.put("viewClass", view.getClass().getSimpleName());
            return metadata;
        }

        /**
         * Callers pass a view-set constant as event and a reason constant as viewSet, so
         * record(COORDINATE_VIEW_SET, VIEW_TAG, v) stores event "coordinateView" and viewSet
         * "viewTag".
         */
        void record(String event, String viewSet, View view) {
            tapView = view;
            metadata = buildMetadata(event, viewSet, ++count, view);
        }

        boolean isEmpty() {
            return tapView == null;
        }

        View getTapView() {
            return tapView;
        }

        /**
         * Returns the pair and resets all three fields; if nothing was recorded the pair holds two
         * nulls, which processEvent treats as a failed lookup on its first pass.
         */
        Pair<View, Map<String, Object>> consume() {
            Pair<View, Map<String, Object>> pair = new Pair<>(tapView, metadata);
            count = 0;
            tapView = null;
            metadata = null;
            return pair;
        }
    }

    /**
     * Walks top-down toward the view under the tap point, letting deeper, more specific views
     * replace shallower candidates until a rule returns Stop.
     */
    class TapTraversal extends ViewTraverser.TraversalVisitor {

        private final float tapX;
        private final float tapY;
        private final Rect visibleBounds;
        private final int radius;
        /**
         * Outermost scrollable ViewGroup that contains the tap, held weakly; processEvent reads
         * this field directly after the walk and hands it to the event.
         */
        private WeakReference<View> scrollableRef;
        private final boolean preferTextual;

        TapTraversal(float x, float y, View view, int radius, boolean preferTextual) {
            this.tapX = x;
            this.tapY = y;
            // Bounds of the root view the walk starts from, kept as the reference size for every
            // isWithinHalf check.
            this.visibleBounds = ViewUtils.getVisibleBounds(view);
            this.radius = radius;
            this.preferTextual = preferTextual;
        }

        /**
         * Rules in order for a visible view containing the tap: a tagged view or WebView ends the
         * walk; a clickable group records its first textual descendant or itself; a plugin view
         * records a Compose host; a group with one leaf child near the tap records that child. A
         * leaf is handled by the half-size rule at the end. Views not containing the tap have
         * their subtree skipped.
         */
        @Override
        public ViewTraverser.VisitResult visitView(View view, int level) {
            if (view == null) { //ensure that the view is not null
                return ViewTraverser.VisitResult.Stop;
            }

            // Checks only this view's own visibility flag, not its ancestors'.
            boolean isVisibleView = isVisibleView(view);
            Rect visibleBounds = ViewUtils.getVisibleBounds(view);

            // Tap coordinates are truncated to int before the bounds test, so a tap at x 10.9 is
            // tested as x 10.
            if (isVisibleView && visibleBounds.contains((int)tapX, (int)tapY)) { // Identify the scrollable containers and ensure that we track it
                // The null check keeps the first, and so outermost, scrollable container; nested
                // scrollables further down are not stored.
                if (scrollableRef == null && view instanceof ViewGroup && ViewUtils.isScrollable((ViewGroup)view)) {
                    scrollableRef = new WeakReference<>(view);
                }
                if (getCustomViewTagger(ClickTargetResolver.this).hasTag(view)) { // Tagged Views taken immediately
                    tapTracker.record(COORDINATE_VIEW_SET, VIEW_TAG, view);
                    return ViewTraverser.VisitResult.Stop;
                } else if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    if (viewGroup instanceof WebView) {
                        tapTracker.record(COORDINATE_VIEW_SET, VIEW_WEB_VIEW, viewGroup);
                        return ViewTraverser.VisitResult.Stop;
                    } else if (isClickableView(viewGroup)) { //if clickable, we try to look for textual value.
                        // preferTextual comes from the searchTextualValueOnClick setting, which
                        // defaults to false.
                        if (preferTextual) {
                            View textualSibling = findTextualValue(viewGroup);
                            if (textualSibling != null) {
                                tapTracker.record(COORDINATE_VIEW_SET, SET_TEXTUAL_SIBLING_VIEW, textualSibling);
                                // Continue lets a deeper match inside this group still replace the
                                // textual candidate.
                                return ViewTraverser.VisitResult.Continue;
                            }
                        }

                        tapTracker.record(COORDINATE_VIEW_SET, VIEW_FUNCTIONAL, view);

                        // A plugin button ends the walk, so nothing inside it can replace this
                        // candidate.
                        if (ViewUtils.isPluginButtonView(view)) {
                            return ViewTraverser.VisitResult.Stop;
                        }

                        return ViewTraverser.VisitResult.Continue;
                    } else if (isTappable(viewGroup)) {
                            // Jetpack Compose host view
                            tapTracker.record(COORDINATE_VIEW_SET, JETPACK_COMPOSE_VIEW, viewGroup);
                            return ViewTraverser.VisitResult.Continue;
                    } else if (viewGroup.getChildCount() > 0 && hasSingleNonGroupChild(viewGroup)) { // If the viewGroup hold unique single none ViewGroup child view we must check it the click coordinate intersects with this child, and if it does we know this is our target
                        // Null when the only child is hidden or lies farther than the configured
                        // radius from the tap; then nothing is recorded and the walk goes on into
                        // this group.
                        View childView = findClosestChild(viewGroup);

                        getLogger().log( 'd',
                                "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates",
                                ViewUtils.toString(view),
                                ViewUtils.toString(childView));

                        if (childView != null) {
                            getLogger().log( 'd',
                                    "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.",
                                    ViewUtils.toString(childView));
                            tapTracker.record( COORDINATE_VIEW_SET, CHILD_VIEW_INTERSECTS, childView);
                            return ViewTraverser.VisitResult.Continue;
                        }
                    }
                }else {
                    // Once a tap view is set, stop at a view that passes the half check against the target or is not a TextView
                    if (tapTracker.getTapView()!=null && (isWithinHalf(this.visibleBounds,visibleBounds) || !(view instanceof TextView))) {
                        // A leaf is ignored here when a candidate already exists and the leaf is
                        // either at least half the root's size in both dimensions or not a
                        // TextView, so a large leaf or a non-text leaf cannot displace an earlier
                        // match.
                        return ViewTraverser.VisitResult.Stop;
                    } else {
                        // Otherwise the leaf is recorded. For a root of 1080x1920 and a 400x100
                        // TextView under a clickable parent, the check above is false, the
                        // TextView replaces the parent, and the walk stops because the leaf is not
                        // more than half the root's size.
                        tapTracker.record(COORDINATE_VIEW_SET, TAP_VIEW_SET, view);
                        return isWithinHalf(this.visibleBounds,visibleBounds) ? ViewTraverser.VisitResult.Continue : ViewTraverser.VisitResult.Stop;
                    }
                }
            } else {
                // IgnoreChildren
                return ViewTraverser.VisitResult.IgnoreChildren;
            }

            // Reached by a group that matched no rule, or whose single child was not close enough;
            // the walk continues into its children.
            return ViewTraverser.VisitResult.Continue;
        }
        //checks if the viewGroup contain a single child and that this child is not a ViewGroup
        private boolean hasSingleNonGroupChild(ViewGroup viewGroup) {
            if(viewGroup.getChildCount() == 1) {
                View child = viewGroup.getChildAt(0);
                if (!(child instanceof  ViewGroup)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Depth-first search for the first visible TextView in child order. The depth is checked
         * before it is incremented, so groups at levels 0 to 4 are searched and a TextView as deep
         * as level 5 can still be returned, while a non-text view at level 5 returns null.
         */
        private View findTextualSibling(View view, int currentLevel) {
            if (ViewUtils.isViewVisible(view)) {
                if (view instanceof TextView) {
                    getLogger().log('d', "Textual View found on depth: %s", currentLevel);
                    return view;
                } else if (currentLevel > MAX_TEXTUAL_DEPTH) {
                    getLogger().log('d', "Searching for sibling Textual View reached max depth limit: %s on View: %s", currentLevel, view);
                    return null;
                }

                getLogger().log('d', "No textual sibling on depth: %s", currentLevel);
                currentLevel++;

                if (view instanceof ViewGroup) { //if the view is not textual but it is visible and inside the limits of the textual parameter
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = viewGroup.getChildAt(i);
                        View sibling = findTextualSibling(child, currentLevel);
                        if (sibling != null) {
                            return sibling;
                        }
                    }
                }
            } else {
                return null;
            }
            // Reached by a visible leaf that is not a TextView, or by a group none of whose
            // children yielded one.
            getLogger().log('d', "Current View on depth: %s Not a ViewGroup returning NULL", currentLevel);
            return null;
        }

        /**
         * Logs the outcome at level 's' and returns the first textual descendant of a clickable
         * group, or null.
         */
        private View findTextualValue(ViewGroup viewGroup) {
            final View textualSibling = findTextualInChildren(viewGroup);
            if (textualSibling != null) {
                getLogger().log('s', "Textual value found: %s", ViewUtils.toString(textualSibling));
                return textualSibling;
            }
            getLogger().log('s', "Textual value NOT found in view: %s", ViewUtils.toString(viewGroup));
            // No textual sibling at hand
            return null;
        }

        /**
         * Each direct child starts its own search at level 0, so the depth limit counts from the
         * clickable group's children.
         */
        private View findTextualInChildren(ViewGroup viewGroup) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                View textualSibling = findTextualSibling(child, 0);
                if (textualSibling != null) {
                    return textualSibling;
                }
            }
            return null;
        }
        /**
         * Looks only at the first child; the caller has already checked that it is the single,
         * non-group child.
         */
        private View findClosestChild(ViewGroup viewGroup){
            View child = viewGroup.getChildAt(0);
            return ((isVisibleView(child) && isWithinRadius(child))) ? child : null;
        }
        /**
         * True only when other is strictly larger than half of wider in both height and width,
         * using integer halves. With wider 1080x1920, a 600x1000 view passes and a 600x900 view
         * fails.
         */
        private boolean isWithinHalf(Rect wider, Rect other) {
            return ((wider.bottom - wider.top)/2) < (other.bottom - other.top) && ((wider.right - wider.left)/2) < (other.right - other.left);
        }

        /**
         * Clamps the tap to the rectangle to get its nearest point and compares squared distances,
         * so a tap inside the bounds has distance 0. A tap at (50,50) with bounds left 120
         * spanning y 50 gives diff 70, and 4900 is at most 10000 for radius 100.
         */
        private boolean isWithinRadius(View other) {
            Rect bounds = ViewUtils.getVisibleBounds(other);
            float nearestX = tapX;
            if (tapX < bounds.left) {
                nearestX = bounds.left;
            } else if (tapX > bounds.right) {
                nearestX = bounds.right;
            }

            float nearestY = tapY;
            if (tapY < bounds.top) {
                nearestY = bounds.top;
            } else if (tapY > bounds.bottom) {
                nearestY = bounds.bottom;
            }

            float diffX = nearestX - tapX;
            float diffY = nearestY - tapY;
            float distanceSquared = (diffX * diffX) + (diffY * diffY);
            float radiusSquared = radius * radius;

            return distanceSquared <= radiusSquared;
        }

        private boolean isClickableView(View view){
            return ViewUtils.isClickable(view);
        }
        /**
         * Only the view's own flag is read, unlike ScrollTraversal, which uses
         * ViewUtils.isVisible.
         */
        private boolean isVisibleView(View view){
            return view.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Finds the view a swipe or scroll acted on from its start and end points; only subtrees
     * containing the start point are walked.
     */
    class ScrollTraversal extends ViewTraverser.TraversalVisitor {

        private final float startX;
        private final float startY;
        private final float endX;
        private final float endY;

        ScrollTraversal(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        /**
         * A WebView under the start point ends the walk. A leaf, or an exactly plain Frame, Linear
         * or Relative layout that is not a custom view, is passed through. Any other group, such
         * as a scrolling container or custom group, is recorded, so the deepest such group wins.
         */
        @Override
        public ViewTraverser.VisitResult visitView(View view, int level) {
            ViewTraverser.VisitResult result;

            if (view == null) {
                return ViewTraverser.VisitResult.Stop;
            } else if (!ViewUtils.isVisible(view)) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            Rect clipped = ViewUtils.getVisibleBounds(view);
            boolean containsStart = clipped.contains((int) startX, (int) startY);
            boolean containsEnd = clipped.contains((int) endX, (int) endY);
            if (containsStart) {
                if (view instanceof WebView) {
                    tapTracker.record(SCROLLABLE_VIEW_SET, VIEW_WEB_VIEW, view);
                    result = ViewTraverser.VisitResult.Stop;
                } else if ((!(view instanceof ViewGroup) ||
                        viewTypeMatcher.matches(view, FrameLayout.class) ||
                                viewTypeMatcher.matches(view, LinearLayout.class) ||
                                viewTypeMatcher.matches(view, RelativeLayout.class)) &&
                        !ViewUtils.isCustomView(view)) {
                    // A leaf is recorded only while nothing else is and only if it also contains
                    // the end point, so any later group recorded below will still replace it.
                    if (tapTracker.isEmpty() && !(view instanceof ViewGroup) && containsEnd) {
                        // For unique scenarios that scroll does not count over at least two views
                        tapTracker.record(SCROLLABLE_VIEW_SET, NON_SCROLLABLE_VIEW, view);
                    }
                    result = ViewTraverser.VisitResult.Continue;
                } else {
                    tapTracker.record(SCROLLABLE_VIEW_SET, UNIQUE_VIEW_GROUP, view);
                    result = ViewTraverser.VisitResult.Continue;
                }
            } else {
                result = ViewTraverser.VisitResult.IgnoreChildren;
            }
            return result;
        }
    }

    /**
     * Tap radius in pixels for the single-child check; applyConfig may override it.
     */
    private static final int DEFAULT_PIXEL_RADIUS = 100;
    private static final String SEARCH_TEXTUAL_KEY = "searchTextualValueOnClick";
    /**
     * Deepest level below a clickable group's children at which the textual search still descends.
     */
    private static final int MAX_TEXTUAL_DEPTH = 4;
    /**
     * These set names become the "event" value of the target metadata.
     */
    private static final String COORDINATE_VIEW_SET = "coordinateView";
    private static final String SCROLLABLE_VIEW_SET = "scrollableView";
    private static final String TAP_VIEW_SET = "tapViewSet";
    private static final String SET_TEXTUAL_SIBLING_VIEW = "setTextualSiblingView";
    public static final String CHILD_VIEW_INTERSECTS = "childViewIntersects";

    /**
     * These reason names become the "viewSet" value of the target metadata.
     */
    private static final String VIEW_WEB_VIEW = "viewWebView";
    private static final String VIEW_FUNCTIONAL = "viewFunctional";
    private static final String VIEW_GROUP_OVERLAY = "viewGroupOverlay";
    private static final String VIEW_TAG = "viewTag";
    private static final String UNIQUE_VIEW_GROUP = "uniqueViewGroup";
    private static final String NON_SCROLLABLE_VIEW = "nonScrollableView";
    private static final String PIXEL_RADIUS_KEY = "pixelRadiusSettingConfig";
    private static final String JETPACK_COMPOSE_VIEW = "jetpackComposeView";


    private static final Logger LOG = LogFactory.getLogger(ClickTargetResolver.class);
    private static final String CLASS_TAG = ClickTargetResolver.class.getSimpleName();

    private final TapTracker tapTracker = new TapTracker();
    private final ViewTraverser<View> viewTraverser;
    private final CustomViewTagger customViewTagger;
    private final MaskingApi maskingApi;
    private final HybridConfig hybridConfig;

    /**
     * Exact class comparison, so only the three plain layout classes themselves are treated as
     * pass-through containers.
     */
    private ViewTypeMatcher viewTypeMatcher = new ViewTypeMatcher() {
        @Override
        public boolean matches(View view, Class<? extends ViewGroup> viewClass){
            return viewClass==view.getClass();
        }
    };

    private ScreenStateTracker screenStateTracker;
    private boolean searchTextualOnClick;
    /**
     * Starts at the default and stays there until applyConfig runs.
     */
    private int pixelRadius = DEFAULT_PIXEL_RADIUS;
    private final ViewInspector viewInspector;
    /**
     * Looks up the screen state tracker and masking API from the service context by numeric id and
     * casts them, so a service of another type fails here with a ClassCastException; the
     * ViewInspector is built from the same context.
     */
    public ClickTargetResolver(ServiceContext ctx, HybridConfig hybridConfig, ViewTraverser<View> traverser, CustomViewTagger viewTagger) {
        this.hybridConfig = hybridConfig;
        viewTraverser = traverser;
        customViewTagger = viewTagger;
        screenStateTracker = (ScreenStateTracker) ctx.getService(28);
        maskingApi = (MaskingApi) ctx.getService(7);
        viewInspector = new ViewInspector(ctx);
    }

    /**
     * Static accessor that TapTraversal uses to reach the tagger of its enclosing resolver.
     */
    static CustomViewTagger getCustomViewTagger(ClickTargetResolver clickTargetResolver) {
        return clickTargetResolver.customViewTagger;
    }

    static TapTracker getTapTracker(ClickTargetResolver clickTargetResolver) {
        return clickTargetResolver.tapTracker;
    }

    static Logger getLogger() {
        return LOG;
    }

    /**
     * A missing point yields (0,0). Raw screen coordinates are used only when the caller asks for
     * them, the gesture is Tap or LongPress, and the point carries a raw position; zoom gestures
     * always use local coordinates.
     */
    public PointF resolvePoint(GestureType gesture, TouchPoint point, boolean useRawCoordinates) {
        if (point == null) {
            return new PointF(0, 0);
        }
        if (shouldUseRawPoint(gesture, point, useRawCoordinates)) {
            return new PointF(point.getRawX(), point.getRawY());
        }
        return new PointF(point.getX(), point.getY());
    }

    /**
     * Runs the visitor over the tree, then empties the shared tracker and returns what it held, so
     * each call starts clean.
     */
    private Pair<View, Map<String, Object>> traverseTapTarget(View view, ViewTraverser.ViewVisitor<View> visitor) {
        viewTraverser.traverse(view, visitor);
        return tapTracker.consume();
    }

    /**
     * Returns the plugin tree view cached on the event if present. Otherwise, when no plugin tree
     * exists yet, it matches the target against the event's overlay views to choose the view and
     * secured flag for building the tree, falling back to the target and the event's own secured
     * flag. It then asks the inspector for the target from the tree and caches it, so later calls
     * return early.
     */
    protected View resolveTargetView(InteractionEvent interactionEvent, View targetView) {
        View pluginTreeView = interactionEvent.getPluginTreeInfo().getPluginTreeView();
        if (pluginTreeView != null) {
            return pluginTreeView;
        }
        if (CollectionUtils.isEmpty(interactionEvent.getPluginTreeInfo().getPluginTree())) {
            View overlay = null;
            boolean overlayAsSecured = false;
            for (Map.Entry<WeakReference<View>, Boolean> entry : interactionEvent.getPluginTreeInfo().getOverlayViews().entrySet()) {
                // Stops at the first overlay whose referent equals the target; an entry whose weak
                // reference was cleared never matches.
                if (targetView.equals(entry.getKey().get())) {
                    overlay = entry.getKey().get();
                    overlayAsSecured = entry.getValue().booleanValue();
                    break;
                }
            }
            if (overlay == null) {
                getLogger().log('e',"fetchPluginTreeView resolved to a fallback using the targetView");
                interactionEvent.addDebugInfo("fetchPluginTreeView","fetchPluginTreeView resolved to a fallback using the targetView");
                overlayAsSecured = interactionEvent.isSecured();
            } else {
                targetView = overlay;
            }

            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            long threadId = thread.getId();
            LOG.log('d', "A1 Current Thread name: "+threadName+", Id: "+threadId);
            interactionEvent.getPluginTreeInfo().setPluginTree(viewInspector.buildPluginTree(targetView, overlayAsSecured));
        }

        Map<String, Object> eventMetadata = getEventMetadata(interactionEvent);
        // The tree stored on the event is passed to the inspector as metadata to locate the view
        // standing for the drawn element.
        targetView = viewInspector.findTargetView(eventMetadata);
        interactionEvent.getPluginTreeInfo().setPluginTreeView(targetView);
        return targetView;
    }


    /**
     * Both points are resolved up front, even for taps. Gestures other than the listed tap-like
     * and scroll kinds get a null visitor.
     */
    private ViewTraverser.ViewVisitor<View> buildVisitor(InteractionEvent event, View v, boolean rawCoordinates) {
        ViewTraverser.TraversalVisitor visitor;
        GestureType gesture = event.getGesture();
        PointF start = resolvePoint(gesture, event.getStartPoint(), rawCoordinates);
        PointF end = resolvePoint(gesture, event.getEndPoint(), rawCoordinates);
        switch (gesture) {
            case Tap:
            case LongPress:
            case ZoomIn:
            case ZoomOut:
                // Radius and textual flag are read when the visitor is built, so a config change
                // takes effect on the next event.
                visitor = new TapTraversal(start.x, start.y, v, pixelRadius, searchTextualOnClick);
                break;
            case Swipe:
            case Scroll:
                visitor = new ScrollTraversal(start.x, start.y, end.x, end.y);
                break;
            default:
                visitor = null;
                break;
        }
        return visitor;
    }

    /**
     * Finds the target in up to two walks: a first pass over the event's view, then a second pass
     * from the resolved plugin view when the first target is a plugin view.
     */
    @Override
    public ProcessResult processEvent(InteractionEvent interactionEvent, EventType.EventTrigger eventTriggerType) throws ClickException {
        // Non-touch triggers carry no view to resolve, so they pass through unchanged as
        // Processed.
        if (EventType.EventTrigger.Touch != eventTriggerType) {
            LOG.log('d', "Event does not have view skipping");
            return ProcessResult.Processed;
        }
        View v = interactionEvent.getView();
        // A plugin event whose tree view is already known starts the walk from that view instead
        // of the raw event view.
        if (interactionEvent.isPluginEvent() && interactionEvent.getPluginTreeInfo().getPluginTreeView() != null) {
            v = interactionEvent.getPluginTreeInfo().getPluginTreeView();
        }
        Pair<View, Map<String, Object>> result;
        // The first pass always uses local coordinates; raw coordinates are used only when walking
        // the resolved plugin view.
        ViewTraverser.ViewVisitor<View> visitor = buildVisitor(interactionEvent, v, false);
        result = traverseTapTarget(v, visitor);
        View targetView = result.first;
        // An empty tracker after the first pass means no candidate matched, which is reported as a
        // ClickException.
        if (targetView == null) {
            throw new ClickException(String.format("No view associated with last event %s", interactionEvent));
        }
        if (isTappable(targetView)) {
            // Resolve the view that stands for the drawn view
            View overlayView = resolveTargetView(interactionEvent, targetView);
            // repeat the search from the resolved view
            Pair<View, Map<String, Object>> overlayResult = traverseTapTarget(overlayView, buildVisitor(interactionEvent, overlayView, true));
            // The second pass replaces the result only when it found a view; otherwise the
            // first-pass target and metadata are kept.
            if (overlayResult.first != null) {
                result = overlayResult;
                targetView = result.first;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.log('i', "User clicked on  %s", targetView.getClass().getSimpleName());
        }
        interactionEvent.setTargetView(targetView);
        interactionEvent.setTargetMetadata(result.second);
        // The scrollable container comes from the first-pass visitor even when the second pass
        // replaced the target; scroll visitors set none.
        if (visitor instanceof TapTraversal) {
            interactionEvent.setScrollableView(((TapTraversal) visitor).scrollableRef);
        }
        // For a WebView target, the event adopts the tracker's last screen request and its masking
        // rules when they differ from its own.
        if (targetView instanceof WebView) {
            ScreenStateTracker.ScreenRequest prev = screenStateTracker.getLastScreenRequest();
            if (!interactionEvent.getScreenRequest().equals(prev)) {
                interactionEvent.setScreenRequest(prev);
                interactionEvent.setScreenRules(maskingApi.getScreen(prev));
            }
            // In hybrid replay, a WebView that the masking resolver marks sensitive causes the
            // whole event to be discarded.
            if(hybridConfig.isHybridReplayEnabled()) {
                if(interactionEvent.getMaskingResolver().resolveMasking(targetView, null, false).isSensitive()) {
                    LOG.log('d', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", interactionEvent, eventTriggerType);
                    return ProcessResult.Discard;
                }
            }
            // Reached only when the WebView event was not discarded, so it is recorded natively.
            LOG.log('d', "View is unmasked, handling it from native side as well as hybrid");
            interactionEvent.addDebugInfo("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Recording hybrid webview as webview at screen %s is set as unmask", interactionEvent.getScreenRequest()));
            if(hybridConfig.isHybridReplayEnabled()) {
                interactionEvent.addDebugInfo("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Hybrid replay enabled but webview at screen %s isn't tracked. currently tracked webview count is %d", interactionEvent.getScreenRequest(), hybridConfig.getTrackedWebViewCount()));
            }
        }

        return ProcessResult.Processed;
    }

    @Override
    public void applyConfig(ConfigNode root) {
        // Missing keys fall back to a radius of 100 pixels and to textual search turned off.
        pixelRadius = root.getInt(PIXEL_RADIUS_KEY, DEFAULT_PIXEL_RADIUS);
        searchTextualOnClick = root.getBoolean(SEARCH_TEXTUAL_KEY, false);
    }

    /**
     * A view counts as tappable only while the inspector is enabled and reports it as a plugin
     * view; this controls both the Compose-host rule and the second pass.
     */
    protected boolean isTappable(View targetView) {
        return viewInspector.isEnabled() && viewInspector.isPluginView(targetView);
    }

    private boolean isInstanceOf(String className, View targetView) {
        return ReflectionUtils.getInstance().instanceOf(className, targetView);
    }

    private Map<String, Object> getEventMetadata(InteractionEvent interactionEvent) {
        return interactionEvent.getPluginTreeInfo().getPluginTree();
    }

    /**
     * All three conditions must hold; a point without a raw position always falls back to its
     * local coordinates.
     */
    private boolean shouldUseRawPoint(GestureType gesture, TouchPoint point, boolean useRawCoordinates) {
        return useRawCoordinates && (gesture == GestureType.Tap || gesture == GestureType.LongPress) && point.hasRawPosition();
    }

    @Override
    public Collection<Integer> getSupportedTypeIds() {
        return ConfigNode.CONFIG_KEYS;
    }

    @Override
    public String toString() {
        return CLASS_TAG;
    }

    private Boolean isAnyFlagSet(InteractionEvent e) {
        Map<WeakReference<View>, Boolean> clickedMetadata = e.getPluginTreeInfo().getOverlayViews();
        if (clickedMetadata != null) {
           return CollectionUtils.reduce(clickedMetadata.values(), new Reducer<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean flag1, Boolean flag2) {
                    return flag1 || flag2;
                }
            }, false);
        }
        return false;
    }
}
