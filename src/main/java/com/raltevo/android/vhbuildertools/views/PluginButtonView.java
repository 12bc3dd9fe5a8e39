package com.raltevo.android.vhbuildertools.views;

import android.content.Context;

/**
 * Placeholder for a clickable plugin node (a button); ViewUtils.isPluginButtonView recognises it,
 * so a tap resolves to it rather than to its content.
 */
public class PluginButtonView extends PluginViewGroup {

    public PluginButtonView(Context context) {
        super(context);
    }
}
