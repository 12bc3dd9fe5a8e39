package com.soltefen.mobile.external.plugins;

import android.view.View;

import com.soltefen.mobile.Glassbox;

import java.util.Map;

/**
 * The Flutter plugin's side of the recorder: it asks Dart for the render tree, builds placeholder
 * views from it and finds the surface Flutter renders into.
 */
public interface ExternalFlutterEngine extends Glassbox.ExternalPlatformEngine {

    /**
     * Placeholder views for a render tree received from Dart.
     */
    View buildNativeViewTree(Map<String, Object> renderTree, float pixelRatio, float zoom);

    /**
     * The SurfaceView or TextureView the given Flutter view renders into.
     */
    View getFlutterRenderSurface(View view);

    /**
     * Asks Dart for the current render tree; the callback gets the tree or the error.
     */
    void getRenderTree(Glassbox.ExternalPlatformEngine.Callback callback);
}
