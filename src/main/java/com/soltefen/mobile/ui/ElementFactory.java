/*
 * Turns a tracked target (a Window, PopupWindow, Dialog, Flutter view or popup decor view) into a
 * ViewElement that a snapshot painter can draw. It picks among the Compose, Flutter, plain
 * activity, dialog and popup variants. createElement dispatches on the target's runtime type and
 * on class names checked through ReflectionUtils. For windows, createWindowElement chooses the
 * variant from the window's context class, the request's framework and its view id. The window,
 * dialog, Flutter and popup elements hold their target only through a WeakReference, so their
 * accessors fall back to null or false once the target is collected. Drawing paints the decor view
 * and then, where an enabled ViewInspector is present, adds masked rectangles.
 */
package com.soltefen.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.event.SnapshotState;
import com.soltefen.mobile.common.Strings;
import com.soltefen.mobile.element.ElementUtils;
import com.soltefen.mobile.element.ViewElement;
import com.soltefen.mobile.events.ElementRequest;
import com.soltefen.mobile.processor.FlutterTreeRecorder;
import com.soltefen.mobile.processor.PainterPool;
import com.soltefen.mobile.processor.ViewInspector;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.utils.Action;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.common.ActivityNameProvider;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.common.ViewCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory plus the element types it builds; Flutter, Compose and AndroidX classes are recognised
 * only by comparing their fully qualified names at run time.
 */
public class ElementFactory {

    /**
     * Number of levels below the content view that a Flutter element searches for a FlutterView
     * when none was supplied and the view id lookup fails.
     */
    public static final int maxSearchDepth = 5;
    /**
     * These names are matched as strings through ReflectionUtils.instanceOf, so none of these
     * classes is referenced directly in this code.
     */
    public static String flutterActivityClassName = "io.flutter.embedding.android.FlutterActivity";
    public static String flutterFragmentActivityClassName = "io.flutter.embedding.android.FlutterFragmentActivity";
    public static String flutterDelegateClassName = "io.flutter.embedding.android.FlutterActivityAndFragmentDelegate";
    public static String flutterViewClassName = "io.flutter.embedding.android.FlutterView";
    public static String flutterSurfaceViewClassName = "io.flutter.embedding.android.FlutterSurfaceView";
    public static String flutterTextureViewClassName = "io.flutter.embedding.android.FlutterTextureView";
    public static String flutterImageViewClassName = "io.flutter.embedding.android.FlutterImageView";
    public static String flutterFragmentClassName = "io.flutter.embedding.android.FlutterFragment";
    public static String glassboxFlutterPluginClassName = "com.soltefen.plugin.glassbox_flutter_plugin.GlassboxFlutterPlugin";
    public static String composeViewClassName = "androidx.compose.ui.platform.AndroidComposeView";
    public static String componentActivityClassName = "androidx.activity.ComponentActivity";
    public static String appCompatActivityClassName = "androidx.appcompat.app.AppCompatActivity";
    /**
     * Names returned by getName for dialog, Flutter and Compose elements respectively.
     */
    public final static String dialogName = "Dialog";
    public final static String flutterActivityName = "FlutterActivity";
    public final static String composeActivityName = "ComposeActivity";
    public final FlutterTreeRecorder flutterTreeRecorder;
    public final ViewInspector viewInspector;
    public final ReflectionUtils reflectionUtils;

    /**
     * The Flutter recorder is fetched from the ServiceContext by its numeric key and cast. One
     * ViewInspector is built here and shared by every Compose, dialog and activity element this
     * factory creates.
     */
    public ElementFactory(ReflectionUtils reflectionUtils, ServiceContext sc) {
        this.reflectionUtils = reflectionUtils;
        this.flutterTreeRecorder = (FlutterTreeRecorder) sc.getService(32);
        this.viewInspector = new ViewInspector(sc);
    }

    /**
     * Checks run in a fixed order: a null target gives null, a Window goes to createWindowElement,
     * and a PopupWindow becomes a PopupElement. Otherwise a FlutterView is tested before Dialog,
     * and only then a popup decor view. Any other target yields null rather than a
     * NullViewElement, as does a PopupWindow with no top view group.
     */
    public ViewElement createElement(ElementRequest request) {
        if (request.getTarget() == null) {
            return null;
        }
        if (request.getTarget() instanceof Window) {
            return createWindowElement((Window)request.getTarget(), request);
        }
        if (request.getTarget() instanceof PopupWindow) {
            // The popup is represented by the top-most view group above its content view, not by
            // the content view itself.
            View decorView = ViewUtils.getTopMostViewGroup(((PopupWindow) request.getTarget()).getContentView());
            if (decorView != null) {
                return new PopupElement(decorView);
            }
        } else {
            // The FlutterView is wrapped with the window found from the view; because the view
            // itself is passed in, the request's view id only matters if the view were missing.
            if (request.getTarget() instanceof View && (reflectionUtils.instanceOf(flutterViewClassName, request.getTarget()))) {
                View view = (View) request.getTarget();
                Window window = ViewUtils.getWindowFromView(view);
                return new FlutterWindowElement(window, request.getViewId(), view, flutterTreeRecorder);
            }
            if (request.getTarget() instanceof Dialog) {
                // The element wraps the dialog's window, not the Dialog object, so equality and
                // hashing follow that window.
                return new DialogElement(((Dialog)request.getTarget()).getWindow(), viewInspector);
            }

            // For a popup decor view that is a ViewGroup, its first child is wrapped, and an empty
            // group gives null. A popup decor view that is a plain View is wrapped as it is.
            if (ElementUtils.isPopupDecorView(request.getTarget())) {
                if (request.getTarget() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) request.getTarget();
                    if (viewGroup.getChildCount() > 0) {
                        View view = viewGroup.getChildAt(0);
                        if (view != null) {
                            return new PopupElement(view);
                        }
                    }
                }
                else if (request.getTarget() instanceof View) {
                    return new PopupElement((View) request.getTarget());
                }
            }
        }
        return null;
    }

    /**
     * A window whose context is null always becomes a plain ActivityWindowElement. Compose wins
     * when shouldUseComponentElement holds. Otherwise Flutter is chosen when the context is a
     * Flutter activity, the request names the Flutter framework, or it carries a view id. Example:
     * an AppCompat activity, with NO_VIEW_ID and a framework other than Flutter, falls through to
     * ActivityWindowElement.
     */
    public final ViewElement createWindowElement(Window window, ElementRequest request) {
        if (window.getContext() != null) {
            if (shouldUseComponentElement(window, request)) {
                return new ComposeWindowElement(window, viewInspector);
            } else {
                String flutterActivityClass = findFlutterActivityClass(window);
                int flutterViewId = request.getViewId();
                if (flutterActivityClass != null || request.getFramework() == ElementRequest.FRAMEWORK_FLUTTER || flutterViewId != ElementRequest.NO_VIEW_ID) {
                    return new FlutterWindowElement(window, flutterActivityClass, flutterViewId, flutterTreeRecorder);
                }
            }
        }
        return new ActivityWindowElement(window, viewInspector);
    }

    /**
     * FlutterFragmentActivity is tested before FlutterActivity; null means the window's context
     * matches neither name.
     */
    public final String findFlutterActivityClass(Window window) {
        if(ReflectionUtils.getInstance().instanceOf(flutterFragmentActivityClassName, window.getContext())) {
            return flutterFragmentActivityClassName;
        } else if(ReflectionUtils.getInstance().instanceOf(flutterActivityClassName, window.getContext())) {
            return flutterActivityClassName;
        }
        return null;
    }

    public final boolean isContextInstanceOf(String key, Window window) {
        return reflectionUtils.instanceOf(key, window.getContext());
    }

    /**
     * AppCompatActivity extends ComponentActivity in AndroidX, so excluding it first limits this
     * to ComponentActivity contexts that are not AppCompat screens.
     */
    public final boolean isComponentActivity(Window window) {
        return (!isContextInstanceOf(appCompatActivityClassName, window)) && (isContextInstanceOf(componentActivityClassName, window));
    }

    /**
     * Compose handling needs the view inspector enabled. Otherwise neither an activity match nor
     * framework 2 selects it.
     */
    public final boolean shouldUseComponentElement(Window window, ElementRequest request) {
        // Example: with the inspector enabled, a ComponentActivity context returns true even when
        // the request names Flutter, so createWindowElement never reaches its Flutter checks.
        return viewInspector.isEnabled() && (isComponentActivity(window) || request.getFramework() == ElementRequest.FRAMEWORK_COMPOSE);
    }

    /**
     * Window element whose content is recorded by the FlutterTreeRecorder from the embedded
     * FlutterView rather than drawn from the decor view. It passes no view inspector to its base.
     */
    public static class FlutterWindowElement extends ActivityWindowElement {
        public static final Logger logger = LogFactory.getLogger(FlutterWindowElement.class);
        /**
         * The FlutterView is resolved once, at construction. It may hold null when no FlutterView
         * was found, which makes hasEmbeddedView and isAttached false.
         */
        public final WeakReference<View> viewRef;
        public final FlutterTreeRecorder flutterTreeRecorder;

        public FlutterWindowElement(Window window, Integer flutterViewId, View view, FlutterTreeRecorder flutterTreeRecorder) {
            this(window, null, flutterViewId, view, flutterTreeRecorder);
        }

        public FlutterWindowElement(Window window, String flutterActivityClass, Integer flutterViewId, View view, FlutterTreeRecorder flutterTreeRecorder) {
            super(window, null);
            viewRef = createViewRef(view, flutterViewId);
            this.flutterTreeRecorder = flutterTreeRecorder;
        }

        public FlutterWindowElement(Window window, String flutterActivityClass, Integer flutterViewId, FlutterTreeRecorder flutterTreeRecorder) {
            this(window, flutterActivityClass, flutterViewId, null, flutterTreeRecorder);
        }

        /**
         * Resolves the view in up to three steps: the given view, then findViewById on the decor
         * view when an id is set, then a search of the content view for a FlutterView down to
         * maxSearchDepth levels. It relies on getDecorView, which works here because the base
         * constructor has already stored the window.
         */
        public final WeakReference<View> createViewRef(View view, Integer flutterViewId) {
            if (view == null && flutterViewId != ElementRequest.NO_VIEW_ID) {
                view = getDecorView().findViewById(flutterViewId);
            }
            if (view == null) {
                View contentView = ViewUtils.getContentView(getDecorView());
                view = ViewUtils.getViewByTypeRecursively(contentView, flutterViewClassName, maxSearchDepth);
            }
            return new WeakReference<>(view);
        }

        @Override
        public List<View> getViews(SnapshotState request) {
            // The Flutter view is registered on the snapshot state only when no view was set
            // before, so an earlier view is kept. The returned list always has one entry, which is
            // null once the view is collected.
            if(request.getView() == null) {
                request.setView(viewRef.get(), isFloating(), SnapshotState.FRAMEWORK_FLUTTER);
            }
            return Collections.singletonList(viewRef.get());
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) {
            // Delegates to the four-argument draw with no snapshot state and no callback.
            draw(painter, windowFinder, null, null);
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState request, ViewCallback<View> callback) {
            // Nothing is drawn once the window is gone. Otherwise the recorder does the drawing
            // and gets the callback; this method never calls the callback itself.
            if (getDecorView() != null) {
                try {
                    drawView(painter, callback, windowFinder, request);
                } catch (Throwable e) {
                    // Any failure in the recorder is reported to the WindowFinder and logged, and
                    // is not thrown to the caller.
                    windowFinder.reportError("Flutter_Error", Strings.builder("Failed drawing Flutter window view element ").append(e.getMessage()).toString());
                    logger.log('s', "Failed drawing Flutter window view element", e);
                }
            }
        }

        public final void drawView(PainterPool.Painter painter, ViewCallback<View> callback , WindowFinder windowFinder, SnapshotState request) {
            flutterTreeRecorder.recordFlutterTree(painter, callback, windowFinder, request, viewRef.get());
        }

        @Override
        public boolean isRelatedTo(ViewElement el) {
            // Related means a different element whose activity equals this one's, such as another
            // window or dialog of the same host activity. Both activities must be non-null.
            return (el != null) && (el.getActivity() != null) && (getActivity() != null) && (!(this.equals(el))) && getActivity().equals(el.getActivity());
        }

        @Override
        public boolean isAttached() {
            View decorView = getDecorView();
            View visibleView = viewRef.get();
            // True only while the Flutter view still sits under this window's decor view; a view
            // that is detached or moved to another window fails the root comparison.
            return (visibleView != null) && (decorView != null) && (visibleView.getRootView() == decorView);
        }
        @Override
        public String getName() {
            return flutterActivityName;
        }

        @Override
        public boolean isFlutter() {
            return true;
        }

        @Override
        public boolean hasEmbeddedView() {
            return (viewRef.get() != null);
        }

        @Override
        public String toString() {
            return Strings.builder("Flutter: ").append(super.toString()).toString();
        }

        @Override
        public Rect getVisibleBounds() {
            // Uses the bounds of the embedded Flutter view rather than those of the whole decor
            // view, unlike the base class.
            return ViewUtils.getVisibleBounds(viewRef.get());
        }
    }

    /**
     * Activity window whose views come from the snapshot state's tracked views; drawing is the
     * base window draw, including inspector masking.
     */
    public static class ComposeWindowElement extends ActivityWindowElement {
        public static final Logger logger = LogFactory.getLogger(ComposeWindowElement.class);
        public ComposeWindowElement(Window w, ViewInspector viewInspector) { super(w, viewInspector); }
        @Override
        public List<View> getViews(SnapshotState request) {
            if (request != null) {
                // Each tracked WeakReference key is unwrapped with get, so a collected view maps
                // to null. A null state gives null, not an empty list.
                return new ArrayList<>(CollectionUtils.transform(request.getTrackedViews().keySet(), new Action<WeakReference<View>, View>() {
                    @Override
                    public View apply(WeakReference<View> source) {
                        return source.get();
                    }
                }));
            }
            return null;
        }
        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) {
            super.draw(painter,windowFinder);
        }
        @Override
        public String getName() { return composeActivityName; }
    }

    /**
     * Wraps a popup's view; its decor view is that view's root. The hash is fixed at construction,
     * while equals compares the views still referenced.
     */
    public static class PopupElement implements ViewElement {
        public final WeakReference<View> viewRef;
        public final int viewHash;
        public PopupElement(View view) {
            viewRef = new WeakReference<>(view);
            // The view must be non-null here, since its hashCode is taken immediately.
            viewHash = view.hashCode();
        }
        @Override
        public ElementTypes.Type getType() { return ElementTypes.Type.Popup; }
        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) {
            View popup = viewRef.get();
            if(popup != null) {
                // The popup is painted at the top-left corner of its visible bounds.
                Rect rect = ViewUtils.getVisibleBounds(popup);
                painter.drawAt(new Point(rect.left, rect.top), popup);
            }
        }
        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState request, ViewCallback<View> callback) {
            draw(painter, windowFinder);
            if(callback != null) {
                // The reported result is whether the popup's root view is still reachable, not
                // whether drawing succeeded.
                callback.onResult(null, getDecorView() != null, null);
            }
        }
        @Override
        public List<View> getViews(SnapshotState request) { return null; }
        @Override
        public boolean isRelatedTo(ViewElement n) { return false; }
        @Override
        public String getName() { return "Popup View"; }
        @Override
        public Activity getActivity() {
            View decorView = viewRef.get();
            Activity activity = null;
            if (decorView != null) {
                Context ctx = decorView.getContext();
                if (ctx instanceof Activity) {
                    activity = (Activity) ctx;
                }
            }
            return activity;
        }
        @Override
        public boolean isAttached() { return getDecorView() != null; }
        @Override
        public boolean hasEmbeddedView() { return false; }
        @Override
        public boolean isFloating() { return true; }

        @Override
        public View getDecorView() {
            View view =  viewRef.get();
            return view == null ? null : view.getRootView();
        }
        @Override
        public boolean isFlutter() { return false; }
        @Override
        public View getFocusedView() { return viewRef.get(); }
        @Override
        public Object getSource() { return viewRef.get(); }
        @Override
        public Rect getVisibleBounds() { return ViewUtils.getVisibleBounds(getDecorView()); }
        @Override
        public boolean isVisible() { return true; }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            // now must cast obj argument to this class type
            PopupElement item = (PopupElement) obj;
            View other = item.viewRef.get();
            View thisView = viewRef.get();
            // Two elements are equal when their views are equal, or when both views have been
            // collected.
            return thisView != null ? thisView.equals(other) : other == null;
        }

        @Override
        public int hashCode() { return viewHash; }

        @Override
        public String toString() {
            View window = viewRef.get();
            if (window == null) {
                return "NULL Popup decor window";
            }
            Context ctx = window.getContext();
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                // For an activity context, the description uses the activity's local class name;
                // otherwise it falls back to the class name plus ViewUtils' description of the
                // view.
                return String.format("Popup decor window of Activity %s", activity.getLocalClassName());
            }
            return getClass().getSimpleName() + ViewUtils.toString(window);
        }
    }

    /**
     * Placeholder element: it draws nothing, has no source or activity, and reports itself as not
     * attached.
     */
    public static class NullViewElement implements ViewElement {

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) { }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState request, ViewCallback<View> callback) {
            // Even without drawing, a given callback still receives a result, with false as the
            // outcome.
            if(callback != null) {
                callback.onResult(null, false, null);
            }
        }

        @Override
        public List<View> getViews(SnapshotState request) { return null; }

        @Override
        public boolean isRelatedTo(ViewElement n) { return false; }

        @Override
        public String getName() { return "NULLABLE"; }

        @Override
        public Activity getActivity() { return null; }

        @Override
        public boolean isAttached() { return false; }

        @Override
        public boolean hasEmbeddedView() { return false; }

        @Override
        public boolean isFloating() { return false; }

        @Override
        public View getDecorView() { return null; }

        @Override
        public boolean isFlutter() { return false; }

        @Override
        public View getFocusedView() { return null; }

        @Override
        public Object getSource() { return null; }

        /**
         * getDecorView always returns null here, so null is what reaches
         * ViewUtils.getVisibleBounds.
         */
        @Override
        public Rect getVisibleBounds() { return ViewUtils.getVisibleBounds(getDecorView()); }

        @Override
        public boolean isVisible() { return true; }

        @Override
        public ElementTypes.Type getType() { return ElementTypes.Type.Unknown; }

        @Override
        public String toString() { return "NullableViewElement"; }
    }

    public static class ActivityWindowElement implements ViewElement {
        public static Handler handler;
        @ActivityNameProvider
        public ActivityWindowElement(){
            this(null, null);
        }
        public final WeakReference<Window> windowRef;
        public final int windowHash;
        public final ViewInspector viewInspector;
        public ActivityWindowElement(Window w, ViewInspector viewInspector) {
            windowRef = new WeakReference<>(w);
            // A null window is recorded with hash -1, so all window-less elements share that hash.
            windowHash = w != null ? w.hashCode() : -1;
            this.viewInspector = viewInspector;
        }


        @Override
        public ElementTypes.Type getType() {
            // Defaults to Activity, including when the window has been collected; it becomes
            // FloatingWindow only while the window exists and reports itself floating.
            ElementTypes.Type type = ElementTypes.Type.Activity;
            Object window = getSource();
            if(window instanceof Window) {
                type = ((Window) window).isFloating() ? ElementTypes.Type.FloatingWindow : ElementTypes.Type.Activity;
            }
            return type;
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) {
            View window = getDecorView();
            if (window != null) {
                // Floating windows, such as dialog-styled activities, go through drawFloating; all
                // others through drawWindow.
                if (isFloating()) {
                    painter.drawFloating(window);
                } else {
                    painter.drawWindow(window);
                }
                // Masked rects are added only after the window is drawn, and only when a view
                // inspector is present and enabled.
                if (viewInspector != null && viewInspector.isEnabled()) {
                    List<Rect> rects = viewInspector.getMaskedRects(windowFinder);
                    // This will add sensitivity rectangles as well
                    if (rects != null) {
                        painter.addMaskedRects(rects);
                    }
                }
            }
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState request, ViewCallback<View> callback) {
            // The callback's result reflects whether a decor view existed after drawing, not
            // whether the painter succeeded.
            draw(painter, windowFinder);
            if(callback != null) {
                callback.onResult(null, getDecorView() != null, null);
            }
        }

        @Override
        public List<View> getViews(SnapshotState request) { return null; }

        @Override
        public boolean isRelatedTo(ViewElement n) { return false; }

        @Override
        public String getName() { return "Activity"; }

        @Override
        public Activity getActivity() {
            Activity activity = null;
            Window window = windowRef.get();
            if (window != null){
                Context ctx = window.getContext();
                if (ctx instanceof Activity){
                    activity = (Activity)ctx;
                }
            }
            return activity;
        }
        @Override
        public boolean isAttached() { return getDecorView() != null; }

        @Override
        public boolean hasEmbeddedView() { return false; }

        @Override
        public boolean isFloating() {
            Window window = windowRef.get();
            // A collected window counts as not floating.
            return window != null ? window.isFloating() : false;
        }

        /**
         * Returns the top most decor view inside the Window, or null if the window is gone.
         * @return
         */
        @Override
        public View getDecorView() {
            Window window = windowRef.get();
            return window != null ? window.getDecorView().getRootView() : null;
        }
        @Override
        public boolean isFlutter() { return false; }
        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }
        @Override
        public Object getSource() { return windowRef.get(); }
        @Override
        public Rect getVisibleBounds() { return ViewUtils.getVisibleBounds(getDecorView()); }
        @Override
        public boolean isVisible() { return true; }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            // now must cast obj argument to this class type
            ActivityWindowElement item = (ActivityWindowElement) obj;
            Window other = item.windowRef.get();
            Window thisWindow = windowRef.get();
            // Because getClass must match, a Flutter or Compose subclass instance is never equal
            // to a plain ActivityWindowElement over the same window.
            return thisWindow != null ? thisWindow.equals(other) : other == null;
        }

        @Override
        public int hashCode() {
            // Hash of the window taken at construction, or -1 for none; it stays the same after
            // the window is collected.
            return windowHash;
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            if (window == null) {
                return "NULL Window Activity";
            }
            Context ctx = window.getContext();
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                return String.format("Activity window %s", activity.getLocalClassName());
            }
            return getClass().getSimpleName() + window;
        }
    }

    /**
     * Element for a dialog's window. It is always drawn as floating, with the dialog's dim amount
     * applied, and inspector masking follows. Its views are the single view the inspector finds
     * under the content root.
     */
    public static class DialogElement implements ViewElement {
        public final Logger logger = LogFactory.getLogger(DialogElement.class);
        @ActivityNameProvider
        public DialogElement(){
            this(null, null);
        }
        public final WeakReference<Window> windowRef;
        public final int windowHash;
        public final ViewInspector viewInspector;

        public DialogElement(Window w, ViewInspector viewInspector) {
            windowRef = new WeakReference<>(w);
            windowHash = w != null ? w.hashCode() : -1;
            this.viewInspector = viewInspector;
        }

        @Override
        public ElementTypes.Type getType() {
            return ElementTypes.Type.Dialog;
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder) {
            View window = getDecorView();
            if (window != null) {
                // The dim lookup runs in its own try block, so a failure there is only logged and
                // the dialog is still drawn.
                try {
                    Window dialog = windowRef.get();
                    // this is dimming the window/screen entirely (i.e. the entire background will be dimmed, regardless
                    // of the dialog dimension itself)
                    if ((dialog != null) && (dialog.getAttributes() != null)) {
                        painter.setDimAmount(dialog.getAttributes().dimAmount);
                    }
                }
                catch (Throwable t) {
                    logger.log('e', "failed to dim background for dialog");
                }
                // Always drawn as floating, whatever Window.isFloating reports.
                painter.drawFloating(window);
                if (viewInspector != null && viewInspector.isEnabled()) {
                    List<Rect> rects = viewInspector.getMaskedRects(windowFinder);
                    // This will add sensitivity rectangles as well
                    if (rects != null) {
                        painter.addMaskedRects(rects);
                    }
                }
            }
        }

        @Override
        public void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState request, ViewCallback<View> callback) {
            draw(painter, windowFinder);
            if(callback != null) {
                callback.onResult(null, getDecorView() != null, null);
            }
        }

        @Override
        public List<View> getViews(SnapshotState request) {
            if((viewInspector != null) && (viewInspector.isEnabled())) {
                // The search starts from the content view when one exists. The result holds at
                // most the one view returned by findView. null is returned when the inspector is
                // absent or disabled, or when it finds nothing.
                View rootView = ViewUtils.getContentIdViewIfExists(getDecorView());
                View sensitiveView = viewInspector.findView(rootView);
                return sensitiveView == null ? null : Collections.singletonList(sensitiveView);
            }
            return null;
        }

        @Override
        public boolean isRelatedTo(ViewElement n) { return false; }
        @Override
        public String getName() { return dialogName; }
        @Override
        public Activity getActivity() {
            Activity activity = null;
            Window window = windowRef.get();
            if (window != null){
                Context ctx = window.getContext();
                // When the dialog's own context is not an activity, this falls back to the
                // container window, but only if that window's context is an activity; otherwise
                // the result is null.
                if (! (ctx instanceof Activity)){
                    window = window.getContainer() != null &&
                            window.getContainer().getContext() instanceof Activity ? window.getContainer() : null;
                }
                if (window != null){
                    ctx = window.getContext();
                    if (ctx instanceof Activity){
                        activity = (Activity)ctx;
                    }
                }
            }
            return activity;
        }
        @Override
        public boolean isAttached() { return getDecorView() != null; }
        @Override
        public boolean hasEmbeddedView() { return false; }
        @Override
        public boolean isFloating() { return true; }
        @Override
        public View getDecorView() {
            Window window = windowRef.get();
            return window != null && window.getDecorView() != null ? window.getDecorView().getRootView() : null;
        }
        @Override
        public boolean isFlutter() { return false; }
        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }
        @Override
        public Object getSource() { return windowRef.get(); }
        @Override
        public Rect getVisibleBounds() { return ViewUtils.getVisibleBounds(getDecorView()); }
        /**
         * Unlike the window and popup elements, which always report visible, a dialog asks
         * ViewUtils whether its decor view is visible.
         */
        @Override
        public boolean isVisible() { return ViewUtils.isViewVisible(getDecorView()); }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            // now must cast obj argument to this class type
            DialogElement item = (DialogElement) obj;
            Window other = item.windowRef.get();
            Window thisWindow = windowRef.get();
            return thisWindow != null ? thisWindow.equals(other) : other == null;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            if (window == null) return "NULL Dialog";

            Context ctx = window.getContext();
            // Only one level of ContextWrapper is unwrapped. A context wrapped more deeply around
            // an activity falls through to the class-name form.
            if (ctx instanceof ContextWrapper) {
                Context base = ((ContextWrapper) ctx).getBaseContext();
                if ((base instanceof Activity)) {
                    return String.format("Dialog Window of Activity %s", ((Activity) base).getLocalClassName());
                }
            }
            return getClass().getSimpleName() + window;
        }
    }
}
