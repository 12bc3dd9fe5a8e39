/*
 * Holds one Bluetooth device along with a signal-strength value and a service UUID object, exposed
 * through getters and setters; the address and name are read from the wrapped device on each call.
 */
package com.alvolin.blelib;

import android.bluetooth.BluetoothDevice;

import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

public class BleDeviceInfo
{
    BluetoothDevice mBluetoothDevice;
    int mRssi;
    IBleServiceUUID mServiceUUID;

    /**
     * Needs setBluetoothDevice first, because this and getName dereference the wrapped device
     * without a null check.
     */
    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getName() {
        return mBluetoothDevice.getName();
    }

    public int getRssi() {
        return mRssi;
    }

    public IBleServiceUUID getServiceUUID() {
        return mServiceUUID;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setServiceUUID(IBleServiceUUID serviceUUID) {
        mServiceUUID = serviceUUID;
    }
}
