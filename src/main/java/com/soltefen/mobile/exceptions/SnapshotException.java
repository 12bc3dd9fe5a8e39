package com.soltefen.mobile.exceptions;

/**
 * A snapshot could not be taken.
 */
public class SnapshotException extends Exception {

    public SnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
