package com.raltevo.android.vhbuildertools.views;

import android.content.Context;
import android.widget.TextView;

/**
 * Placeholder for a text node, holding its text.
 */
public class PluginTextView extends TextView {

    public PluginTextView(Context context) {
        super(context);
    }
}
