package com.raltevo.android.vhbuildertools.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder for a plugin layout node that holds other nodes. VHBuilder assigns every view its
 * bounds from the map tree, so layout keeps the bounds each child was given.
 */
public class PluginViewGroup extends ViewGroup {

    private String identifier;

    public PluginViewGroup(Context context) {
        super(context);
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }
}
