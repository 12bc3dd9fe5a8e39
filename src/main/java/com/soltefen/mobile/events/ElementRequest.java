package com.soltefen.mobile.events;

/**
 * What ElementFactory turns into a ViewElement: a Window, PopupWindow, Dialog, FlutterView or
 * popup decor view, with an optional view id and the UI framework that drew it.
 */
public class ElementRequest {

    public static final int NO_VIEW_ID = -1;
    public static final int FRAMEWORK_NATIVE = 0;
    public static final int FRAMEWORK_FLUTTER = 1;
    public static final int FRAMEWORK_COMPOSE = 2;

    private final Object target;
    private final int viewId;
    private final int framework;

    public ElementRequest(Object target) {
        this(target, NO_VIEW_ID, FRAMEWORK_NATIVE);
    }

    public ElementRequest(Object target, int viewId, int framework) {
        this.target = target;
        this.viewId = viewId;
        this.framework = framework;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * The id of the view to capture inside the target, -1 for none.
     */
    public int getViewId() {
        return viewId;
    }

    /**
     * 0 native views, 1 Flutter, 2 Compose.
     */
    public int getFramework() {
        return framework;
    }
}
