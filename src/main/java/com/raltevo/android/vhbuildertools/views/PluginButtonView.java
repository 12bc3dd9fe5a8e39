package com.raltevo.android.vhbuildertools.views;

import android.content.Context;

/**
 * Placeholder for a clickable plugin node (a button); ViewUtils.isPluginButtonView recognises it,
 * so ClickTargetResolver's search for a tap's target stops at it.
 */
public class PluginButtonView extends PluginViewGroup {

    public PluginButtonView(Context context) {
        super(context);
    }
}
