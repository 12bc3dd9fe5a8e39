package com.soltefen.mobile.screenrules;

import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.tracking.ScreenStateTracker;

import java.lang.ref.WeakReference;

/**
 * The masking rules as the recorder's processors use them (service id 7, MaskingManager).
 */
public interface MaskingApi {

    /**
     * The masking level (mode) of the screen.
     */
    int getMaskingLevel(ScreenStateTracker.ScreenRequest request);

    /**
     * The view to mask and its flags: the view itself when it is unmasked or explicitly sensitive,
     * else the first explicitly sensitive view of its subtree, else the last sensitive-by-default
     * one, else the view, unmasked.
     */
    Pair<WeakReference<View>, VisibilityFlags> getMaskingPair(View view, ScreenRules screen, String screenName);

    void unmaskView(View view, VisibilityFlags flags);

    /**
     * Hides a whole screen: it is never snapshotted.
     */
    void addSensitiveScreen(String name);

    boolean includeVisibleBounds();

    void hideView(View view, VisibilityFlags flags);

    boolean isHidden(ScreenStateTracker.ScreenRequest request);

    /**
     * The rules of a screen: the configured named, fragment and layout screens merged over the
     * default and global ones. Never null.
     */
    ScreenRules getScreen(ScreenStateTracker.ScreenRequest request);
}
