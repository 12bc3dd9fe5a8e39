package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a device without a Bluetooth adapter; callers must catch or declare it.
 */
public class BluetoothNotSupported extends Exception {
    public BluetoothNotSupported(String ErrorMessage) {
        super(ErrorMessage);
    }
}
