package com.soltefen.mobile.processor;

import android.graphics.Bitmap;

import com.soltefen.mobile.utils.Action;

/**
 * What the Flutter recorder needs of a painter: the bitmap to copy a render surface's pixels into.
 */
public interface ScreenCapture {

    interface Painter {
        /**
         * Hands the painter's bitmap to the action, which fills it (possibly asynchronously).
         */
        void requestBitmap(Action<Bitmap, Void> action);
    }
}
