/*
 * Wraps Android Bluetooth LE scanning and the handoff to a GATT connection. The constructor starts
 * App Center analytics and creates the scan and GATT callbacks. init then fetches the adapter and
 * scanner, gives the device list to the scan callback and sets a default user id from ANDROID_ID.
 * searchBLEReaders checks Bluetooth state, BLE support and runtime permissions, then runs a timed
 * scan filtered to the known service UUIDs, and found devices are read back through
 * getDiscoveredBleDevices. transmitBLEID wraps the stored user id in a protocol message and hands
 * it to the GATT callback, which connects to the chosen device.
 */
package com.alvolin.blelib;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.alvolin.blelib.analytics.AnalyticsKeys;
import com.alvolin.blelib.exceptions.AccessCoarseNoPermission;
import com.alvolin.blelib.exceptions.AccessFineNoPermission;
import com.alvolin.blelib.exceptions.BLEDeviceToConnectNotFound;
import com.alvolin.blelib.exceptions.BLENotSupported;
import com.alvolin.blelib.exceptions.BluetoothNotEnabled;
import com.alvolin.blelib.exceptions.BluetoothNotSupported;
import com.alvolin.blelib.helpers.ByteArrayHelper;
import com.alvolin.blelib.helpers.ByteStringHelper;
import com.alvolin.blelib.protocol.IBleProtocolMessage;
import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleService {
    private final int MIN_API_SUPPORT = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this service, and that thread must have a looper. Here it only carries the scan timeout.
     */
    Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    /**
     * Set true after a scan request is handed to the scanner, and cleared by the timeout, by a
     * second startScan call or by stopBleService. startScan reads it to choose between starting
     * and stopping.
     */
    private boolean mScanning;

    /**
     * Payload bytes for transmitBLEID. init sets them from ANDROID_ID through setAutoBLEID, and
     * setCustomBLEID replaces them; they stay null until one of these runs.
     */
    private byte[] mUserId;

    private Context mContext;
    private String TAG;

    BleDeviceListAdapter mBleDeviceListAdapter = new BleDeviceListAdapter();

    BleScanCallback mBleScanCallback;
    BleGattCallback mBleGattCallback;

    /**
     * Guard per instance, so a repeated StartAppcenter call on the same BleService returns at
     * once.
     */
    private boolean mAppCenterStarted = false;

    private void StartAppcenter(Application application) {
        if (mAppCenterStarted)
            return;

        AppCenter.start(application, "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);

        // AppCenter track public parameters for every trackEvent
        final String SDKVersion =
                String.format(Locale.getDefault(), "%1$s (%2$s)", BleSettings.versionName, BleSettings.versionCode);
        // With BleSettings values 1.3 and 13, the user id becomes "1.3 (13)".
        AppCenter.setUserId(SDKVersion);

        // custom parameters
        String versionName = null;
        String versionCode = null;
        // If the package lookup fails, both values stay null and ApplicationVersion is sent as
        // "null (null)".
        try {
            PackageInfo packageInfo =
                    application.getApplicationContext().getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The double-brace map below is an anonymous HashMap subclass, and its initializer can
        // only capture effectively final locals, hence these copies.
        final String finalVersionName = versionName;
        final String finalVersionCode = versionCode;

        Analytics.trackEvent(
                AnalyticsKeys.BLE.Service.Start,
                new HashMap<String, String>() {{
                    put("ApplicationVersion", String.format(Locale.getDefault(), "%1$s (%2$s)", finalVersionName, finalVersionCode));
                    put("SDKVersion", SDKVersion);
                }});

        mAppCenterStarted = true;
    }

    /**
     * Builds one ScanFilter per known service UUID. Android reports a result that matches any
     * filter, so devices advertising either service are found. A malformed UUID string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    private List<ScanFilter> getScanFilters() {
        List<ScanFilter> filter = new ArrayList<>();

        List<String> sMatchingList = BleSettings.ServiceUUIDs.getAllServiceUUIDs();
        for (String sMatch : sMatchingList)
            filter.add(new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(sMatch)))
                    .build());

        return filter;
    }

    /**
     * Low-power mode scans in sparse windows, trading discovery speed for battery.
     */
    private ScanSettings getScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER) //SCAN_MODE_LOW_POWER / OPPURTUNISTIC / BALANCED / LOW_LATENCY
                .build();
    }

    /**
     * SCAN_PERIOD is in seconds, so 10 gives a 10000 ms timeout. Calling while a scan runs stops
     * it instead of starting a new one. A new scan drops the timeout of an earlier one.
     */
    private void startScan(final int SCAN_PERIOD) {
        Log.i(TAG, "start scanning");

        if (!mScanning) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before stopScan, so the next startScan call begins a new scan
                    // instead of taking the stop branch.
                    mScanning = false;
                    stopScan();
                }
            }, SCAN_PERIOD * 1000);

            Analytics.trackEvent(AnalyticsKeys.BLE.Scanner.Start);
            // The same callback object is later passed to stopScan, which identifies the scan to
            // end by it. mScanning is set only after this call returns, so if it throws, the flag
            // stays false.
            mLEScanner.startScan(getScanFilters(), getScanSettings(), mBleScanCallback);
            mScanning = true;
        } else {
            Log.i(TAG, "try scan while scan actiive");
            mScanning = false;
            stopScan();
        }
    }

    private void stopScan() {
        Log.i(TAG, "stop scanning");
        Analytics.trackEvent(AnalyticsKeys.BLE.Scanner.Stop);
        // Any exception, such as a NullPointerException when init has not set the scanner, is
        // logged and sent to Crashes.trackError instead of reaching the caller.
        try {
            mLEScanner.stopScan(mBleScanCallback);
        } catch (Exception se) {
            Log.i(TAG, se.getMessage());
            Crashes.trackError(se);
        }
    }

    /**
     * Must run after the constructor and before searchBLEReaders, which throws
     * BluetoothNotSupported while the adapter field is still null. It also hands the scan callback
     * the device list that getDiscoveredBleDevices reads later, and sets the default user id.
     */
    public void init() {
        Log.i(TAG, "init");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // no adapter on devices without Bluetooth; searchBLEReaders reports that
        mLEScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;

        mBleScanCallback.setBleDeviceListAdapter(mBleDeviceListAdapter);
        setAutoBLEID();
    }

    /**
     * TAG joins the caller's name with the class name, for example "Reader - BleService", while
     * the callbacks get only the caller's name. Scanning still needs init after this.
     */
    public BleService(Application application, String TAGName) {
        mContext = application.getApplicationContext();
        TAG = TAGName + " - " + this.getClass().getSimpleName();
        mBleScanCallback = new BleScanCallback(TAGName);
        mBleGattCallback = new BleGattCallback(mContext, TAGName);

        StartAppcenter(application);
    }

    /**
     * scanTimeout is in seconds. The checks run in order, and the first failure throws before any
     * scan starts: adapter present, enabled, state ON, BLE feature, then permissions. From API
     * level S it needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, both reported as
     * AccessFineNoPermission; below that it needs coarse and then fine location.
     */
    public void searchBLEReaders(int scanTimeout)
            throws AccessCoarseNoPermission, AccessFineNoPermission,
            BLENotSupported, BluetoothNotEnabled,
            BluetoothNotSupported {
        if (mBluetoothAdapter == null)
            throw new BluetoothNotSupported("Bluetooth not supported");

        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothNotEnabled("Bluetooth not enabled");
        }

        // Reported as an unchecked IllegalStateException, which is outside the declared
        // exceptions.
        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            throw new IllegalStateException("Bluetooth off");
        }

        // The adapter gives no scanner while Bluetooth is off, as it may have been at init.
        if (mLEScanner == null)
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (!mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))  // Use this check to determine whether BLE is supported on the device.
            throw new BLENotSupported("BLE not supported");

        if (currentApiVersion >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN))
                throw new AccessFineNoPermission("No BLUETOOTH_SCAN permission");
            if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT))
                throw new AccessFineNoPermission("No BLUETOOTH_CONNECT permission");
        } else {
            if (!checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                throw new AccessCoarseNoPermission("No ACCESS_COARSE_LOCATION permission");
            if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                throw new AccessFineNoPermission("No ACCESS_FINE_LOCATION permission");
        }

        startScan(scanTimeout);
    }

    /**
     * ANDROID_ID is a hex string, so it decodes to bytes for mUserId, and unlike in setCustomBLEID
     * the bytes are not reversed. The raw id is also sent as an analytics event.
     */
    public void setAutoBLEID() {
        final String bleId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mUserId = ByteStringHelper.decodeHexString(bleId);

        Analytics.trackEvent(AnalyticsKeys.BLE.BLEID, new HashMap<String, String>() {{
            put("BLEID", bleId);
        }});
    }

    /**
     * Long.toHexString gives lowercase hex with no leading zeros, and 16 digits for a negative
     * value. An odd length gets a leading 0 so the string splits into whole byte pairs: 0xABC
     * gives "abc", then "0abc". The decoded bytes are reversed in place before they replace
     * mUserId, and the padded string is logged.
     */
    public void setCustomBLEID(long BLEID)
    {
        String sBLEID = Long.toHexString(BLEID);
        if (sBLEID.length() % 2 != 0)
            sBLEID = "0" + sBLEID;

        byte[] bleIDbytes = ByteStringHelper.decodeHexString(sBLEID);
        ByteArrayHelper.reverse(bleIDbytes);

        mUserId = bleIDbytes;

        final String finalBleId = sBLEID;
        Analytics.trackEvent(AnalyticsKeys.BLE.BLEID, new HashMap<String, String>() {{
            put("BLEID", finalBleId);
        }});
    }

    /**
     * A pending scan timeout still fires later and calls stopScan again, unless a new scan starts
     * first.
     */
    public void stopBleService() {
        stopScan();
        mScanning = false;
    }

    /**
     * Picks the protocol by the device's service UUID: the AxTrax service gets the axtrax message
     * and any other service gets the bio one. The payload is the current mUserId, so init or
     * setCustomBLEID must have run. The message is given to the GATT callback before connectDevice
     * is called, so it is in place when the connection starts.
     */
    public void transmitBLEID(BleDeviceInfo bleDeviceInfo) throws BLEDeviceToConnectNotFound {
        if (bleDeviceInfo == null)
            throw new BLEDeviceToConnectNotFound("BLE device not found");

        IBleServiceUUID currentServiceUUID = bleDeviceInfo.getServiceUUID();

        IBleProtocolMessage bleProtocolMessage;
        if (BleSettings.ServiceUUIDs.isAxTraxService(currentServiceUUID.getService()))
            bleProtocolMessage = new com.alvolin.blelib.protocol.axtrax.BleProtocolMessage();
        else
            bleProtocolMessage = new com.alvolin.blelib.protocol.bio.BleProtocolMessage();

        bleProtocolMessage.initPayload(mUserId);

        mBleGattCallback.setCurrentBleMessage(bleProtocolMessage);
        mBleGattCallback.connectDevice(bleDeviceInfo.getBluetoothDevice(), currentServiceUUID);
    }

    /**
     * Only PERMISSION_GRANTED counts, so a denial that PermissionChecker reports for app ops is
     * treated as a missing permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean checkPermission(String sPermission) {
        return PermissionChecker.checkSelfPermission(mContext, sPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads from the list the scan callback holds, which init sets to mBleDeviceListAdapter.
     */
    public ArrayList<BleDeviceInfo> getDiscoveredBleDevices() {
        return mBleScanCallback.getBleDeviceListAdapter().getBleDevices();
    }

    public void setReadersNameFilter(String prefixName) {
        mBleScanCallback.setPrefixName(prefixName);
    }
}
