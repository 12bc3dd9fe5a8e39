package com.soltefen.mobile.exceptions;

/**
 * Work that must run on (or off) the UI thread was started on the wrong thread. Unchecked, and
 * not a SnapshotException, so callers catch it separately.
 */
public class UiThreadException extends RuntimeException {

    public UiThreadException(String message) {
        super(message);
    }
}
