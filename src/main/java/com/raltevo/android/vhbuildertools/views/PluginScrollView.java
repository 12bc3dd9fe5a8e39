package com.raltevo.android.vhbuildertools.views;

import android.content.Context;

/**
 * Placeholder for a scrollable plugin node, with its scroll offset in pixels and its axis.
 * ViewUtils.isScrollable recognises it.
 */
public class PluginScrollView extends PluginViewGroup {

    private int offset;
    // true when the node scrolls vertically, false when it scrolls horizontally
    private boolean verticalOffset;

    public PluginScrollView(Context context) {
        super(context);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setVerticalOffset(boolean verticalOffset) {
        this.verticalOffset = verticalOffset;
    }
}
