package com.raltevo.android.vhbuildertools.views;

import android.content.Context;
import android.view.View;

/**
 * The empty placeholder VHBuilder returns for a missing or empty map tree.
 */
public class NoopView extends View {

    public NoopView(Context context) {
        super(context);
    }
}
