package com.soltefen.mobile.event;

/**
 * What caused an event. The processors dispatch on the nested trigger.
 */
public final class EventType {

    private EventType() {
    }

    public enum EventTrigger {
        Touch,
        Activity,
        Fragment,
        StartScreenName,
        Dialog,
        Web,
        Crash,
        Debug
    }
}
