/*
 * A plain ImageView subclass, so placeholders for image nodes have their own class.
 */
package com.raltevo.android.vhbuildertools.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * Placeholder for an image node.
 */
public class PluginImageView extends ImageView {

    public PluginImageView(Context context) {
        super(context);
    }
}
