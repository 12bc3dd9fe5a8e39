package com.soltefen.mobile.processor;

import android.graphics.Rect;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.events.MaskedRegion;

import java.util.Objects;

/**
 * A view found to be masked (or explicitly unmasked) in a snapshot: its visible bounds in screen
 * coordinates, its identifier (see {@link MaskCollector#identifierOf}) and its flags. Equal
 * values are equal masks, so the same view collected twice counts once.
 */
public class ViewMask {

    private final Rect bounds;
    private final String identifier;
    private final VisibilityFlags visibilityFlags;

    public ViewMask(Rect bounds, String identifier, VisibilityFlags visibilityFlags) {
        this.bounds = new Rect(bounds);
        this.identifier = identifier;
        this.visibilityFlags = visibilityFlags;
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    /**
     * May be null: the view has no identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    public VisibilityFlags getVisibilityFlags() {
        return visibilityFlags;
    }

    public MaskedRegion getMaskedRegion() {
        return new MaskedRegion(bounds, identifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewMask)) {
            return false;
        }
        ViewMask m = (ViewMask) o;
        return bounds.equals(m.bounds) && Objects.equals(identifier, m.identifier) && Objects.equals(visibilityFlags, m.visibilityFlags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bounds, identifier, visibilityFlags);
    }

    @Override
    public String toString() {
        return "ViewMask{" + bounds.toShortString() + ", " + identifier + ", " + visibilityFlags + "}";
    }
}
