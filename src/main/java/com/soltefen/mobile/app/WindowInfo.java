package com.soltefen.mobile.app;

import com.soltefen.mobile.ui.ElementTypes;

public class WindowInfo {

    /**
     * The kind of window on top, whose touches may need shifting into the activity's frame.
     */
    public enum WindowType {
        Unknown,
        Activity,
        FloatingWindow,
        Popup,
        Dialog;

        /**
         * The window type of an element type; null gives Unknown.
         */
        public static WindowType of(ElementTypes.Type type) {
            return type == null ? Unknown : valueOf(type.name());
        }
    }
}
