/*
 * Checked exception that only carries a message, passed unchanged to Exception.
 */
package com.alvolin.blelib.exceptions;

public class BleScanError extends Exception {
    public BleScanError(String ErrorMessage) {
        super(ErrorMessage);
    }
}
