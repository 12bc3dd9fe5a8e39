package com.soltefen.mobile;

/**
 * Implemented by an activity that names its own screen; the recorder uses {@link #displayName()}
 * instead of the class's simple name.
 */
public interface GlassboxDisplayable {
    String displayName();
}
