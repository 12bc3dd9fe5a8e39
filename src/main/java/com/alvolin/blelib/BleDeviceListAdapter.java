package com.alvolin.blelib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BleDeviceListAdapter extends BaseAdapter {

    private HashMap<String, BleDeviceInfo> mBleDevices = new HashMap<String, BleDeviceInfo>();

    // Adds a new device, unless one with the same address is already listed
    public void addDevice(BleDeviceInfo device) {

        String keyAddress = device.getBluetoothDevice().getAddress();

        // The first entry for an address is kept, so a later scan result with a fresh RSSI does
        // not replace it.
        if (false == mBleDevices.containsKey(keyAddress))
        {
            mBleDevices.put(keyAddress, device);
        }
    }

    // Clears devices
    public void clear() {
        mBleDevices.clear();
    }

    // Returns all devices
    public ArrayList<BleDeviceInfo> getBleDevices() {
        // Returns array list of ble devices
        return new ArrayList<BleDeviceInfo>(mBleDevices.values());
    }

    // Returns count of devices
    @Override
    public int getCount() {
        return mBleDevices.size();
    }

    // Returns a specific device, or null if the position is out of range
    public BleDeviceInfo getDevice(int pos) {
        // A new list is built on each call, and HashMap order is not insertion order, so a
        // position may name a different device after any add.
        ArrayList<BleDeviceInfo> devices = this.getBleDevices();
        if (pos < 0 || pos >= devices.size()) {
            return null;
        }
        return devices.get(pos);
    }

    // Returns a specific device
    @Override
    public Object getItem(int pos) {
        return this.getDevice(pos);
    }

    // Returns an item id
    @Override
    public long getItemId(int pos) {
        // Ids equal positions, so they do not stay tied to one device.
        return pos;
    }


    // Check if device is already exists
    public boolean isDeviceExists(String keyAddress) {
        return mBleDevices.containsKey(keyAddress);
    }

    // No views are provided by this adapter
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }
}
