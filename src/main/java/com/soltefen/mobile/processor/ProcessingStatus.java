package com.soltefen.mobile.processor;

/**
 * Outcome of processTrigger, the method the pipeline calls: keep the event or drop it.
 * (SnapshotProcessor's own nested ProcessResult hides the package's one, hence this name.)
 */
public enum ProcessingStatus {
    Processed,
    Discard
}
