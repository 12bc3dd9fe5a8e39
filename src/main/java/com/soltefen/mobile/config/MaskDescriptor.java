package com.soltefen.mobile.config;

import android.graphics.Point;

/**
 * How one snapshot is drawn: the scale (1/scale of the screen size) and the translation, in
 * snapshot pixels, that puts the activity window's origin at the image's origin.
 */
public class MaskDescriptor {

    private final int scale;
    private final Point translation;

    public MaskDescriptor(int scale, Point translation) {
        this.scale = scale;
        this.translation = translation;
    }

    public int getScale() {
        return scale;
    }

    public Point getTranslation() {
        return new Point(translation);
    }

    @Override
    public String toString() {
        return "MaskDescriptor{scale=" + scale + ", translation=" + translation + "}";
    }
}
