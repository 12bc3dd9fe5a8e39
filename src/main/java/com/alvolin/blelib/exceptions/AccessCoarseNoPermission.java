package com.alvolin.blelib.exceptions;

/**
 * Checked exception for a missing coarse location permission; callers must catch or declare it.
 */
public class AccessCoarseNoPermission extends Exception {
    public AccessCoarseNoPermission(String ErrorMessage) {
        super(ErrorMessage);
    }
}
