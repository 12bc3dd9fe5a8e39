package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a Bluetooth adapter that is switched off; callers must catch or declare it.
 */
public class BluetoothNotEnabled extends Exception {
    public BluetoothNotEnabled(String ErrorMessage) {
        super(ErrorMessage);
    }
}
