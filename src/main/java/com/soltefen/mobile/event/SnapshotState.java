package com.soltefen.mobile.event;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The view state of one event, shared by the processors and the view elements: the plugin
 * (Flutter or Compose) root view and its framework, the plugin's map tree and the view tree built
 * from it, the overlay views tracked while drawing, and the root views searched for masks.
 * The event hands out one instance under getViewContext, getPluginSnapshot and getPluginTreeInfo.
 */
public class SnapshotState {

    /**
     * Framework codes of setRoot: 0 native, 1 Flutter, 2 Compose.
     */
    public static final int FRAMEWORK_NATIVE = 0;
    public static final int FRAMEWORK_FLUTTER = 1;
    public static final int FRAMEWORK_COMPOSE = 2;

    private volatile View root;
    private volatile boolean floating;
    private volatile int framework = FRAMEWORK_NATIVE;
    private volatile Map<String, Object> pluginTree;
    private volatile View renderView;
    private volatile View pluginTreeView;
    private volatile View decorView;
    private final List<View> surfaces = Collections.synchronizedList(new ArrayList<View>());
    private final Map<WeakReference<View>, Boolean> trackedViews = Collections.synchronizedMap(new LinkedHashMap<WeakReference<View>, Boolean>());
    private final List<Map<String, Object>> composeInfo = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /**
     * The plugin's root view (a FlutterView, or a Compose container), or null.
     */
    public View getRoot() {
        return root;
    }

    public void setRoot(View view, boolean isFloating, int frameworkCode) {
        root = view;
        floating = isFloating;
        framework = frameworkCode;
    }

    public View getPluginView() {
        return getRoot();
    }

    public void setPluginView(View view, boolean isFloating, int frameworkCode) {
        setRoot(view, isFloating, frameworkCode);
    }

    public View getView() {
        return getRoot();
    }

    public void setView(View view, boolean isFloating, int frameworkCode) {
        setRoot(view, isFloating, frameworkCode);
    }

    public boolean isFloating() {
        return floating;
    }

    public int getFramework() {
        return framework;
    }

    /**
     * The plugin's map tree: the Flutter render tree, or the Compose tree built for a tap.
     */
    public Map<String, Object> getPluginTree() {
        return pluginTree;
    }

    @SuppressWarnings("unchecked")
    public void setPluginTree(Map tree) {
        pluginTree = tree;
    }

    public void setRenderTree(Map tree) {
        setPluginTree(tree);
    }

    /**
     * The native view tree built from the Flutter render tree.
     */
    public View getRenderView() {
        return renderView;
    }

    public void setRenderView(View view) {
        renderView = view;
    }

    /**
     * The view a tap on the plugin is resolved in: the one set for this event, else the tree
     * built from the Flutter render tree.
     */
    public View getPluginTreeView() {
        View view = pluginTreeView;
        return view != null ? view : renderView;
    }

    public void setPluginTreeView(View view) {
        pluginTreeView = view;
    }

    /**
     * Render surfaces (SurfaceView/TextureView) already known for the plugin view; while there are
     * none, the Flutter tree is captured anew.
     */
    public List<View> getSurfaces() {
        return surfaces;
    }

    /**
     * The root the snapshot's masks were collected from, or null until one is chosen.
     */
    public View getDecorView() {
        return decorView;
    }

    public void setRootView(View view) {
        decorView = view;
    }

    /**
     * The roots searched for masks: the tree built from the Flutter render tree, when there is
     * one.
     */
    public List<View> getRootViews() {
        List<View> roots = new ArrayList<>();
        View built = renderView;
        if (built != null) {
            roots.add(built);
        }
        return roots;
    }

    /**
     * Tracks a view drawn in an overlay (a dialog holding Compose content), with whether it is
     * secured.
     */
    public void addView(View view, boolean secured) {
        if (view != null) {
            trackedViews.put(new WeakReference<>(view), secured);
        }
    }

    public Map<WeakReference<View>, Boolean> getTrackedViews() {
        return trackedViews;
    }

    public Map<WeakReference<View>, Boolean> getOverlayViews() {
        return trackedViews;
    }

    public void addComposeInfo(Map<String, Object> info) {
        if (info != null) {
            composeInfo.add(info);
        }
    }
}
