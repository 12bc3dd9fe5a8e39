package com.soltefen.mobile.external.plugins;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.Glassbox;

import java.util.List;
import java.util.Map;

/**
 * The engine of a native UI plugin (Compose): it maps the plugin's layout tree into nested maps,
 * turns those maps into placeholder views and reports the rects its masking components registered.
 */
public interface ExternalAndroidEngine extends Glassbox.ExternalPlatformEngine {

    /**
     * The map tree of a plugin view shown in a dialog, shifted by the dialog's start point.
     */
    Map<String, Object> fetchDialogMapTree(Point parentStartPoint, View pluginView);

    View fetchDialogPluginTreeView(Point parentStartPoint, View pluginView);

    /**
     * The map tree of a plugin view, or null when the view holds no plugin content.
     */
    Map<String, Object> fetchMapTree(View pluginView);

    View fetchPluginTreeView(View pluginView);

    /**
     * The window rects of the masking components, or null when none is registered.
     */
    List<Rect> getOnlyGlaMaskingRect();

    /**
     * The view holding the plugin's content for the given view, or null.
     */
    View getPluginContainerViewOrNull(View targetView);

    boolean isPluginContainerView(View targetView);

    /**
     * Builds the placeholder view tree of a map tree.
     */
    View mapToPluginTree(Map<String, Object> pluginMapTree);

    /**
     * Chooses how the plugin reads its layout nodes' properties.
     */
    void shouldUseNodeChain(boolean shouldUseNodeChain);
}
