package com.soltefen.mobile.processor;

/**
 * Outcome of a processor's process/processEvent: keep the event or drop it.
 */
public enum ProcessResult {
    Processed,
    Discard
}
