package com.soltefen.mobile.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * How the recorder reads pixels it cannot draw itself: a SurfaceView's content is copied with
 * PixelCopy.
 */
public class RenderSettings {

    /**
     * Copies the surface's content into the bitmap (scaled to it); the listener gets the result
     * on the handler's thread.
     */
    public void copyPixels(SurfaceView source, Bitmap destination, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        PixelCopy.request(source, destination, listener, handler);
    }
}
