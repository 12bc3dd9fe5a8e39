package com.soltefen.mobile.exceptions;

/**
 * Thrown when recording cannot start or a view cannot be tracked, for example settings without a
 * context, an app id or a valid report URL.
 */
public class GlassboxRecordingException extends Exception {

    public GlassboxRecordingException(String message) {
        super(message);
    }

    public GlassboxRecordingException(String message, Throwable cause) {
        super(message, cause);
    }
}
