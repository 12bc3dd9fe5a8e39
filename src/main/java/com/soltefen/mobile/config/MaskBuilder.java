package com.soltefen.mobile.config;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Decides how snapshots are drawn and masked: the colour mask rects are filled with, and the scale
 * and translation of each snapshot.
 */
public class MaskBuilder {

    private final int maskColor;
    private final int maxSide;

    /**
     * @param maskColor colour (ARGB) mask rects are filled with
     * @param maxSide   the longer side of a snapshot is at most this many pixels
     */
    public MaskBuilder(int maskColor, int maxSide) {
        this.maskColor = maskColor;
        this.maxSide = Math.max(1, maxSide);
    }

    /**
     * The mask fill colour (ARGB).
     */
    public int getStyle() {
        return maskColor;
    }

    /**
     * @param scaleFactor the configured scale, raised until the frame's longer side fits maxSide
     * @param frame       the activity window's frame on screen; null is the origin
     */
    public MaskDescriptor build(int scaleFactor, Rect frame) {
        int scale = Math.max(1, scaleFactor);
        if (frame != null) {
            int side = Math.max(frame.width(), frame.height());
            while (side / scale > maxSide) {
                scale++;
            }
        }
        Point translation = frame == null ? new Point() : new Point(-frame.left / scale, -frame.top / scale);
        return new MaskDescriptor(scale, translation);
    }
}
