package com.soltefen.mobile.gesture;

/**
 * The gesture a touch event was recognised as.
 */
public enum GestureType {
    Tap,
    LongPress,
    Swipe,
    Scroll,
    ZoomIn,
    ZoomOut;

    /**
     * True for gestures whose first and last touches differ (moves and pinches); false for taps,
     * long presses and null.
     */
    public static boolean hasMultiplePoints(GestureType type) {
        return type == Swipe || type == Scroll || type == ZoomIn || type == ZoomOut;
    }
}
