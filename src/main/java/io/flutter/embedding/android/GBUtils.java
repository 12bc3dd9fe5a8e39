package io.flutter.embedding.android;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;
import com.soltefen.plugin.glassbox_flutter_plugin.GlassboxFlutterPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges the recorder to the Flutter embedding: from any view of a Flutter window to its engine's
 * GlassboxFlutterPlugin and to the surface the engine renders into.
 */
public final class GBUtils {

    private GBUtils() {
    }

    /**
     * The plugin's engine bridge for the FlutterView at, above or below view. Null when no
     * FlutterView is found, it has no engine, or the plugin was not added to that engine.
     */
    public static ExternalFlutterEngine getFlutterBridge(View view) {
        FlutterView flutterView = findFlutterView(view);
        FlutterEngine engine = flutterView != null ? flutterView.getAttachedFlutterEngine() : null;
        if (engine == null) {
            return null;
        }
        FlutterPlugin plugin = engine.getPlugins().get(GlassboxFlutterPlugin.class);
        return plugin instanceof GlassboxFlutterPlugin ? ((GlassboxFlutterPlugin) plugin).getExternalFlutterEngine() : null;
    }

    /**
     * The FlutterSurfaceView or FlutterTextureView of the FlutterView at, above or below view, or
     * null.
     */
    public static View getRenderSurface(View view) {
        FlutterView flutterView = findFlutterView(view);
        if (flutterView == null) {
            return null;
        }
        for (int i = 0; i < flutterView.getChildCount(); i++) {
            View child = flutterView.getChildAt(i);
            if (child instanceof FlutterSurfaceView || child instanceof FlutterTextureView) {
                return child;
            }
        }
        return null;
    }

    /**
     * What the recorder reports about the Flutter runtime: the framework and the engine's build
     * mode.
     */
    public static Map<String, String> getExecutionParams() {
        Map<String, String> params = new HashMap<>();
        params.put("framework", "Flutter");
        params.put("mode", io.flutter.BuildConfig.RELEASE ? "release" : io.flutter.BuildConfig.PROFILE ? "profile" : "debug");
        return params;
    }

    /**
     * The view itself, then its ancestors, then its descendants breadth first.
     */
    private static FlutterView findFlutterView(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FlutterView) {
                return (FlutterView) v;
            }
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        if (view != null) {
            queue.add(view);
        }
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (v instanceof FlutterView) {
                return (FlutterView) v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }
}
