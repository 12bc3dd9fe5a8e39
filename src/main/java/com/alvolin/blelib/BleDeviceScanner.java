/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.alvolin.blelib;

public class BleDeviceScanner {
}
