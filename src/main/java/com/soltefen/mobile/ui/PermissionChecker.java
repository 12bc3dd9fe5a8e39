package com.soltefen.mobile.ui;

/**
 * Checks, and where possible requests, runtime permissions.
 */
public interface PermissionChecker {

    /**
     * Asks for the permission; true when it is granted.
     */
    boolean requestPermission(String permission);

    boolean hasPermission(String permission);
}
