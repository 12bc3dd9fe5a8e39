package com.raltevo.android.vhbuildertools.views;

import android.content.Context;
import android.widget.EditText;

/**
 * Placeholder for an editable text node, holding its text and hint.
 */
public class PluginEditText extends EditText {

    public PluginEditText(Context context) {
        super(context);
    }
}
