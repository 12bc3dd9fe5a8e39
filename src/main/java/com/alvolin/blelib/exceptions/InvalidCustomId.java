/*
 * Checked exception that only carries a message, passed unchanged to Exception.
 */
package com.alvolin.blelib.exceptions;

public class InvalidCustomId extends Exception {
    public InvalidCustomId(String ErrorMessage) {
        super(ErrorMessage);
    }
}
