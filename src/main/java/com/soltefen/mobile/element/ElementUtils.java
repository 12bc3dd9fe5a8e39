package com.soltefen.mobile.element;

import com.soltefen.mobile.utils.ReflectionUtils;

public final class ElementUtils {

    /**
     * The class of the decor view a PopupWindow puts into the window manager.
     */
    public static final String POPUP_DECOR_VIEW_CLASS_NAME = "android.widget.PopupWindow$PopupDecorView";

    private ElementUtils() {
    }

    /**
     * True for the decor view of a PopupWindow (matched by class name, as the class is hidden).
     */
    public static boolean isPopupDecorView(Object view) {
        return ReflectionUtils.getInstance().instanceOf(POPUP_DECOR_VIEW_CLASS_NAME, view);
    }
}
