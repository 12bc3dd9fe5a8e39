package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a missing fine location or Bluetooth scan/connect permission; callers must catch or declare it.
 */
public class AccessFineNoPermission extends Exception {
    public AccessFineNoPermission(String ErrorMessage) {
        super(ErrorMessage);
    }
}
