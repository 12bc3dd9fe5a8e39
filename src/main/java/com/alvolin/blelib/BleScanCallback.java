/*
 * Turns BLE scan results into entries of a BleDeviceListAdapter, each address once. A result is
 * dropped when it lacks a device, falls below the RSSI floor, or has a name without the optional
 * prefix. Known addresses are skipped. Each new device is stored with its RSSI and the first
 * advertised service UUID that BleSettings recognizes, or null. setBleDeviceListAdapter must run
 * before results arrive, since onScanResult uses the adapter directly.
 */
package com.alvolin.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import com.microsoft.appcenter.analytics.Analytics;
import com.alvolin.blelib.analytics.AnalyticsKeys;
import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BleScanCallback extends ScanCallback {
    private String TAG;
    private final ReentrantLock mReentrantLock = new ReentrantLock();
    BleDeviceListAdapter mBleDeviceListAdapter;
    /**
     * No int is below Integer.MIN_VALUE, so the RSSI check in onScanResult lets every result
     * through.
     */
    private final int mRssiFilter = Integer.MIN_VALUE;
    /**
     * Compared case-insensitively as a name prefix; null or empty turns the name filter off.
     */
    String mPrefixName;

    public BleScanCallback(String TAGName) {
        this.TAG = TAGName + " - " + this.getClass().getSimpleName();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        if(result.getDevice() == null) return;
        if(result.getRssi() < this.mRssiFilter) return;

        BluetoothDevice device = result.getDevice();

        // With prefix "ab", "ABC-12" passes but "xAB" and a device without a name are dropped.
        if(this.mPrefixName != null && this.mPrefixName.length() > 0) {
            if (device == null || device.getName() == null
                    || device.getName().toLowerCase().startsWith(this.mPrefixName.toLowerCase()) == false) {
                return;
            }
        }

        Log.i(TAG, "Found device: " + result.getDevice().getName()
                + " Address: " + result.getDevice().getAddress()
                + " Rssi: " + result.getRssi());

        // The adapter's address check keeps each device to a single entry even though scans report
        // it repeatedly.
        if(mBleDeviceListAdapter.isDeviceExists(device.getAddress())) return;

        // get registered service
        IBleServiceUUID registeredService = null;
        // A missing scan record or no recognized UUID leaves registeredService null, and the
        // device is still added; otherwise the first match in advertised order wins.
        List<ParcelUuid> serviceUuids = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
        if (serviceUuids != null) {
            for (ParcelUuid parcelUuid : serviceUuids) {
                UUID uuid = parcelUuid.getUuid();
                if (uuid == null) {
                    continue;
                }

                IBleServiceUUID bleService = BleSettings.ServiceUUIDs.getBLEServiceByUUID(uuid.toString());
                if (bleService != null) {
                    registeredService = bleService;
                    break;
                }
            }
        }

        this.mReentrantLock.lock();
        try {
            final BleDeviceInfo deviceInfo = new BleDeviceInfo();
            deviceInfo.setBluetoothDevice(device);
            deviceInfo.setRssi(result.getRssi());
            deviceInfo.setServiceUUID(registeredService);
            mBleDeviceListAdapter.addDevice(deviceInfo);

            // ServiceUUID is sent through string concatenation, so a device without a recognized
            // service reports "null".
            Analytics.trackEvent(AnalyticsKeys.BLE.Device.Found, new HashMap<String, String>() {{
                put("Name", deviceInfo.getBluetoothDevice().getName());
                put("Address", deviceInfo.getBluetoothDevice().getAddress());
                put("Rssi", deviceInfo.getRssi() + "");
                put("ServiceUUID", deviceInfo.getServiceUUID() + "");
            }});

        } finally {
            this.mReentrantLock.unlock();
        }
    }

    private boolean isNullOrEmpty(String value) {
        // The literal text "null" counts as empty too, as produced by concatenating a null value.
        return value == null || value.isEmpty() || value.equals("null");
    }

    public BleDeviceListAdapter getBleDeviceListAdapter() {
        return mBleDeviceListAdapter;
    }

    public void setBleDeviceListAdapter(BleDeviceListAdapter bleDeviceListAdapter) {
        this.mBleDeviceListAdapter = bleDeviceListAdapter;
    }

    public void setPrefixName(String prefixName) {
        this.mPrefixName = prefixName;
    }
}
