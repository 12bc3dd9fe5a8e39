package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a BLE device to connect that is not found; callers must catch or declare it.
 */
public class BLEDeviceToConnectNotFound extends Exception {
    public BLEDeviceToConnectNotFound(String ErrorMessage) {
        super(ErrorMessage);
    }
}
