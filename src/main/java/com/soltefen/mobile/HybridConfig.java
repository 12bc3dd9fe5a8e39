package com.soltefen.mobile;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hybrid recording: whether the session records its WebViews as web content, and which WebViews
 * are tracked. The views are held weakly, so a collected WebView no longer counts.
 */
public class HybridConfig {

    private final Set<View> trackedWebViews = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<View, Boolean>()));
    private volatile boolean hybridReplayEnabled;

    public boolean isHybridReplayEnabled() {
        return hybridReplayEnabled;
    }

    public void setHybridReplayEnabled(boolean enabled) {
        hybridReplayEnabled = enabled;
    }

    /**
     * Returns true when the view was not tracked yet.
     */
    public boolean track(View webView) {
        return trackedWebViews.add(webView);
    }

    public int getTrackedWebViewCount() {
        return trackedWebViews.size();
    }
}
