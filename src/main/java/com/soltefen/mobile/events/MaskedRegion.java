/*
 * Value type for one masked area of a snapshot: two regions are equal, and hash alike, when their
 * bounds and identifiers match, nulls included.
 */
package com.soltefen.mobile.events;

import android.graphics.Rect;

import java.util.Objects;

/**
 * A masked area of a snapshot: its bounds and the identifier of the masked view (may be null).
 */
public class MaskedRegion {

    private final Rect bounds;
    private final String identifier;

    public MaskedRegion(Rect bounds, String identifier) {
        // Copies the rect so later changes to the caller's Rect cannot alter this region; null
        // bounds stay null.
        this.bounds = bounds == null ? null : new Rect(bounds);
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MaskedRegion)) {
            return false;
        }
        MaskedRegion other = (MaskedRegion) o;
        return Objects.equals(bounds, other.bounds) && Objects.equals(identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal regions share a hash.
        return Objects.hash(bounds, identifier);
    }

    @Override
    public String toString() {
        return "MaskedRegion{" + bounds + ", " + identifier + "}";
    }
}
