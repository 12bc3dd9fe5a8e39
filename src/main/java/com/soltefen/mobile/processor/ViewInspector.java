package com.soltefen.mobile.processor;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.external.plugins.ExternalAndroidEngine;
import com.soltefen.mobile.external.plugins.ExternalPlugin;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.ui.ActivityProvider;
import com.soltefen.mobile.ui.ElementFactory;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Adapts the engine of the external Compose plugin (GlassboxExternalPlugin) to the recorder. The
 * plugin joins by reflection when its class is present; without it every call answers as if no
 * Compose content existed, except findRootView, which still gives the activity's decor view.
 */
public class ViewInspector {
    private static final Logger LOG = LogFactory.getLogger(ViewInspector.class);

    public static final String PLUGIN_CLASS_NAME = "com.raltevo.android.tools.plugin.GlassboxExternalPlugin";
    public static final int ACTIVITY_CLASS_PARAM = 100;
    public static final int OWNER_CLASS_PARAM = 101;

    private static ExternalPlugin plugin;
    private static boolean pluginClassPresent = true;

    private final ServiceContext serviceContext;

    public ViewInspector(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Calls the plugin's static init() once its class is found and keeps the plugin it returns.
     * Needs ContextHelper's Application, since the plugin's engine builds views on it. A missing
     * class is remembered; a failed init is logged and tried again on the next call.
     */
    public static synchronized ExternalPlugin initPlugin() {
        if (plugin == null && pluginClassPresent) {
            try {
                Class<?> pluginClass = Class.forName(PLUGIN_CLASS_NAME);
                plugin = (ExternalPlugin) pluginClass.getMethod("init").invoke(null);
                // The plugin names the runtime classes of its activity and owner views.
                Map<Integer, String> params = plugin.getExternalParams();
                if (params != null && params.get(ACTIVITY_CLASS_PARAM) != null) {
                    ElementFactory.componentActivityClassName = params.get(ACTIVITY_CLASS_PARAM);
                }
                if (params != null && params.get(OWNER_CLASS_PARAM) != null) {
                    ElementFactory.composeViewClassName = params.get(OWNER_CLASS_PARAM);
                }
                LOG.log('i', "external plugin registered: %s", plugin);
            } catch (ClassNotFoundException e) {
                pluginClassPresent = false;
                LOG.log('d', "no external plugin in this app");
            } catch (Throwable t) {
                plugin = null;
                LOG.log('e', "failed to register the external plugin", t);
            }
        }
        return plugin;
    }

    private static synchronized ExternalPlugin getPlugin() {
        return plugin;
    }

    /**
     * The registered plugin's engine, or null when no plugin is registered.
     */
    private ExternalAndroidEngine getEngine() {
        ExternalPlugin current = getPlugin();
        if (current == null) {
            return null;
        }
        Glassbox.ExternalPlatformEngine engine = current.getExternalEngine();
        return engine instanceof ExternalAndroidEngine ? (ExternalAndroidEngine) engine : null;
    }

    public boolean isEnabled() {
        return getEngine() != null;
    }

    public boolean isComposeSupported() {
        return isEnabled();
    }

    /**
     * The map tree of the Compose content in the view, or null.
     */
    public Map<String, Object> inspect(View view) {
        ExternalAndroidEngine engine = getEngine();
        return engine == null ? null : engine.fetchMapTree(view);
    }

    /**
     * The map tree of Compose content shown in a dialog, shifted by the dialog's location.
     */
    public Map<String, Object> inspectAt(Point location, View view) {
        ExternalAndroidEngine engine = getEngine();
        return engine == null ? null : engine.fetchDialogMapTree(location, view);
    }

    /**
     * The map tree of the view a touch hit. A secured view is one the snapshot found in a dialog,
     * so it is read, as there, from the top-left of its visible bounds.
     */
    public Map<String, Object> buildPluginTree(View view, boolean secured) {
        if (secured && view != null) {
            Rect bounds = ViewUtils.getVisibleBounds(view);
            return inspectAt(new Point(bounds.left, bounds.top), view);
        }
        return inspect(view);
    }

    /**
     * The placeholder view tree of a map tree, or null.
     */
    public View getView(Map<String, Object> mapTree) {
        ExternalAndroidEngine engine = getEngine();
        return engine == null || mapTree == null ? null : engine.mapToPluginTree(mapTree);
    }

    public View findTargetView(Map<String, Object> mapTree) {
        return getView(mapTree);
    }

    public boolean isPluginView(View view) {
        ExternalAndroidEngine engine = getEngine();
        return engine != null && engine.isPluginContainerView(view);
    }

    /**
     * The first view holding Compose content in the tree under the view (the view included), or
     * null.
     */
    public View findView(View view) {
        ExternalAndroidEngine engine = getEngine();
        if (engine == null || view == null) {
            return null;
        }
        Deque<View> pending = new ArrayDeque<>();
        pending.add(view);
        while (!pending.isEmpty()) {
            View current = pending.poll();
            View container = engine.getPluginContainerViewOrNull(current);
            if (container != null) {
                return container;
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) != null) {
                        pending.add(group.getChildAt(i));
                    }
                }
            }
        }
        return null;
    }

    /**
     * The Compose container among the root views, or else the current activity's decor view.
     */
    public View findRootView(List<View> rootViews) {
        ExternalAndroidEngine engine = getEngine();
        if (engine != null && rootViews != null) {
            for (View root : rootViews) {
                View container = root == null ? null : engine.getPluginContainerViewOrNull(root);
                if (container != null) {
                    return container;
                }
            }
        }
        ActivityProvider provider = serviceContext != null ? (ActivityProvider) serviceContext.getService(1) : null;
        if (provider == null) {
            provider = ActivityProvider.getInstance();
        }
        Activity activity = provider != null ? provider.getCurrentActivity() : null;
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    /**
     * The window rects of the plugin's masking components, or null when there are none.
     */
    public List<Rect> getMaskedRects(WindowFinder windowFinder) {
        ExternalAndroidEngine engine = getEngine();
        if (engine == null) {
            return null;
        }
        try {
            return engine.getOnlyGlaMaskingRect();
        } catch (RuntimeException e) {
            if (windowFinder != null) {
                windowFinder.reportError("Compose_Error", "Failed reading the masked rects " + e.getMessage());
            }
            return null;
        }
    }
}
