package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a device without Bluetooth Low Energy; callers must catch or declare it.
 */
public class BLENotSupported extends Exception {
    public BLENotSupported(String ErrorMessage) {
        super(ErrorMessage);
    }
}
