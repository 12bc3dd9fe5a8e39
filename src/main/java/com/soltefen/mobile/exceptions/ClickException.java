package com.soltefen.mobile.exceptions;

/**
 * No target view could be resolved for a touch.
 */
public class ClickException extends Exception {

    public ClickException(String message) {
        super(message);
    }
}
