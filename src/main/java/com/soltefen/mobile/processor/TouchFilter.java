package com.soltefen.mobile.processor;

import com.soltefen.mobile.event.InteractionEvent;

/**
 * Filters of touch events: each listener decides whether a touch is accepted.
 */
public final class TouchFilter {

    private TouchFilter() {
    }

    public interface TouchFilterListener {
        boolean shouldAccept(InteractionEvent interactionEvent);
    }
}
