package com.alvolin.blelib.exceptions;

/**
 * Checked exception for an Android version the library does not support; callers must catch or declare it.
 */
public class ApiVersionNotSupported extends Exception {
    public ApiVersionNotSupported(String ErrorMessage) {
        super(ErrorMessage);
    }
}
