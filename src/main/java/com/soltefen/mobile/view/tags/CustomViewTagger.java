package com.soltefen.mobile.view.tags;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Views the app tags as touch targets of their own: a touch inside a tagged view is attributed to
 * it, whatever lies below. Views are held weakly.
 */
public class CustomViewTagger {

    private final Map<View, Boolean> taggedViews = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

    public void tag(View view) {
        if (view != null) {
            taggedViews.put(view, Boolean.TRUE);
        }
    }

    public boolean hasTag(View view) {
        return view != null && taggedViews.containsKey(view);
    }
}
