/*
 * Adds the GlassboxFlutterPlugin to a given Flutter engine's plugin registry, where
 * GBUtils.getFlutterBridge later finds it by class.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins the app depends on with an engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        // An exception while adding is logged, not rethrown, so engine setup goes on without the
        // plugin's bridge.
        try {
            flutterEngine.getPlugins().add(new com.soltefen.plugin.glassbox_flutter_plugin.GlassboxFlutterPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin glassbox_flutter_plugin, com.soltefen.plugin.glassbox_flutter_plugin.GlassboxFlutterPlugin", e);
        }
    }
}
