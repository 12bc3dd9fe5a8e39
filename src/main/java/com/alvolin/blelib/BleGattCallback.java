/*
 * Runs one write-then-reply GATT exchange per connection. connectDevice starts the link, and
 * onConnectionStateChange records it and asks for service discovery. onServicesDiscovered then
 * enables notifications, onDescriptorWrite splits the current message into fragments and writes
 * the first, and onCharacteristicWrite sends the rest one per callback. Replies arrive in
 * onCharacteristicChanged and go to an AxTrax or BioAdmin handler, chosen by the service UUID
 * given to connectDevice. The connected map, the pending set and the fragment queues are changed
 * under one ReentrantLock, while mCurrentBleMessage and mCurrentServiceUUID are single fields
 * shared by every device. setCurrentBleMessage must run before the descriptor write completes,
 * since that is when the message is fragmented.
 */
package com.alvolin.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.alvolin.blelib.analytics.AnalyticsKeys;
import com.alvolin.blelib.helpers.ByteStringHelper;
import com.alvolin.blelib.protocol.AckProtocolMessage;
import com.alvolin.blelib.protocol.BleCommandDataHelper;
import com.alvolin.blelib.protocol.BleProtocolMessageEventArgs;
import com.alvolin.blelib.protocol.IBleProtocolMessage;
import com.alvolin.blelib.protocol.MessageReceivedListener;
import com.alvolin.blelib.protocol.axtrax.BleProtocolMessage;
import com.alvolin.blelib.protocol.bio.BleProtocolMessageHelper;
import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BleGattCallback extends BluetoothGattCallback {
    String  mUserId;
    private String TAG = this.getClass().getSimpleName();
    private Handler mHandler = new Handler();
    private Context mContext;
    private final ReentrantLock mReentrantLock = new ReentrantLock();
    /**
     * Holds the outgoing message until onDescriptorWrite fragments it, then the reply being
     * assembled from notifications; disconnect resets it to null, so each exchange starts without
     * leftover fragments.
     */
    private IBleProtocolMessage mCurrentBleMessage;

    // Currently key/value is "Address"->Gatt, may be better to use "UUID"->Gatt to support all devices
    private HashMap<String, BluetoothGatt> mConnectedDevices = new HashMap<>();
    /**
     * Addresses between connectDevice and their first onConnectionStateChange; any state change
     * removes them, whether the attempt succeeded or failed.
     */
    private HashSet<String> mPeripheralConnectionPending = new HashSet<>();

    /**
     * Set on each connectDevice and read by every later service and characteristic lookup and by
     * handleResponse to pick the protocol, so a later connectDevice replaces it for all devices.
     */
    private IBleServiceUUID mCurrentServiceUUID;

    /**
     * Per-address queue of fragments not yet written: filled in onDescriptorWrite and drained one
     * entry per successful write in onCharacteristicWrite.
     */
    private HashMap<String, Queue<byte[]>> mCommandDataFragments = new HashMap<>();

    public BleGattCallback(Context context, String TAGName) {
        this.mContext = context;
        // The log tag gets a caller prefix, e.g. TAGName "Reader" gives "Reader -
        // BleGattCallback".
        this.TAG = TAGName + " - " + this.getClass().getSimpleName();
    }

    /**
     * Returns at once only for an address already in mConnectedDevices; a pending address is not
     * checked, so connectGatt is called again for it.
     */
    public void connectDevice(BluetoothDevice bluetoothDevice, IBleServiceUUID serviceUUID) {
        if(isDeviceConnected(bluetoothDevice.getAddress())) return;

        this.mReentrantLock.lock();
        try {
            this.mPeripheralConnectionPending.add(bluetoothDevice.getAddress());
            // The UUID is stored before connectGatt so that every callback of this connection can
            // resolve the service and characteristics.
            mCurrentServiceUUID = serviceUUID;
        } finally {
            this.mReentrantLock.unlock();
        }
        Log.i(TAG, bluetoothDevice.getName() + ": " + bluetoothDevice.getAddress() + " - Connecting...");
        // autoConnect is true, and the returned BluetoothGatt is not kept here; mConnectedDevices
        // is filled from the gatt passed to onConnectionStateChange.
        bluetoothDevice.connectGatt(mContext, true, this);
    }

    /**
     * Always clears the current message, but calls gatt.disconnect only for devices in
     * mConnectedDevices. close happens later, in onConnectionStateChange, or at once for a failed
     * connection. Errors are reported to Crashes rather than thrown out of the GATT callbacks.
     */
    private void disconnect(BluetoothGatt gatt) {
        try {
            String name = gatt.getDevice().getName();
            String address = gatt.getDevice().getAddress();
            boolean isDeviceConnected = isDeviceConnected(address);

            Log.i(TAG, name + ": " + address + " - Disconnecting...");
            mCurrentBleMessage = null;

            // A device not in mConnectedDevices gets no disconnect call, so closing it is left to
            // the caller, as the failed-connection branch does.
            if(isDeviceConnected) {
                gatt.disconnect();
                Log.i(TAG, name + ": " + address + " - Disconnected");
            }
        } catch (Exception ex ) {
            Log.i(TAG, "Error: " + ex.getMessage());

            Crashes.trackError(ex);
        }
    }

    public void setCurrentBleMessage(IBleProtocolMessage protocolMessage) {
        mCurrentBleMessage = protocolMessage;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Log.i(TAG, "onConnectionStateChange: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        if(gatt.getDevice().getAddress() == null || gatt.getDevice().getAddress() == "") {
            gatt.close();
        }

        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();

        // The pending entry is cleared on every state change before the switch, so a failed
        // attempt leaves the pending set too.
        this.mReentrantLock.lock();
        try {
            // Remove from the pending list
            mPeripheralConnectionPending.remove(address);
        } finally {
            this.mReentrantLock.unlock();
        }

        // One analytics event per state change, with newState and status sent as decimal strings.
        Analytics.trackEvent(AnalyticsKeys.BLE.Device.StateChanged, new HashMap<String, String>() {{
            put("Name", name);
            put("Address", address);
            put("State", newState + "");
            put("Status", status + "");
        }});

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:

                if(status != BluetoothGatt.GATT_SUCCESS ) {
                    Log.i(TAG, name + ": " + address + " - connection failed");
                    disconnect(gatt);
                    // a device never connected gets no disconnected event to close it
                    if (!isDeviceConnected(address)) gatt.close();
                    return;
                }

                this.mReentrantLock.lock();
                try {
                    // A repeated connected callback for the same address returns without a second
                    // service discovery; the finally block still releases the lock on that return.
                    if (mConnectedDevices.containsKey(address)) {
                        return;
                    }

                    mConnectedDevices.put(address, gatt);
                }
                finally {
                    this.mReentrantLock.unlock();
                }

                Log.i(TAG, name + ": " + address + " - discover services...");
                // A false result means the request could not be started; on true,
                // onServicesDiscovered follows.
                if(gatt.discoverServices() == false) {
                    Log.i(TAG, name + ": " + address + " - discover services failed");
                    disconnect(gatt);
                    return;
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                this.mReentrantLock.lock();
                try {
                    // Removed before close so that isDeviceConnected is false for later callbacks
                    // and a new connectDevice can proceed.
                    mConnectedDevices.remove(address);
                } finally {
                    this.mReentrantLock.unlock();
                }

                Log.i(TAG, name + ": " + address + " - close GATT service");
                // After close this gatt object cannot be used; a new connection needs
                // connectDevice again.
                gatt.close();
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.i(TAG, "onServicesDiscovered - " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        // The discovery status is not checked: a failed discovery reaches setReceiveNotifications,
        // which returns false when the service is missing, and that leads to a disconnect.
        if(setReceiveNotifications(gatt, true) == false) {
            Log.i(TAG, "setReceiveNotifications failed!");
            disconnect(gatt);
        }
    }

    /**
     * Each successful write sends the next queued fragment. A non-zero status ends in disconnect,
     * and so does the completed write of an ACK. A queue for this address must already exist,
     * because onDescriptorWrite is what creates it.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        Analytics.trackEvent(AnalyticsKeys.BLE.Characteristic.Write, new HashMap<String, String>() {{
            put("Name", name);
            put("Address", address);
            put("Uuid", characteristic.getUuid().toString());
            put("Status", status + "");
        }});

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, name + ": " + address + " - characteristic write failed with " + status);
            disconnect(gatt);
            return;
        }

        byte[] nextFragment;
        this.mReentrantLock.lock();
        try {
            // poll returns null once the queue is empty, which ends the send loop below.
            nextFragment = mCommandDataFragments.get(address).poll();
        } finally {
            this.mReentrantLock.unlock();
        }
        if(nextFragment != null) {
            Log.i(TAG, name + ": " + address + " - remaining ble data fragments");

            // The lock is already released here, so the GATT write is queued without holding it.
            if(transmitData(gatt, nextFragment) == false) {
                Log.i(TAG, name + ": " + address + " - transmit data failed");
                disconnect(gatt);
            }

            return;
        }

        // The last fragment is sent: the reply handlers take the exchange on. Only the ACK that
        // answers an AxTrax reply ends it here, once that write is done.
        if (Arrays.equals(characteristic.getValue(), new AckProtocolMessage().toBytes())) {
            disconnect(gatt);
        }
    }

    private static final int START_GATT_DELAY = 500;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902 on the Bluetooth
     * base UUID), written to turn notifications or indications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Completing the notification descriptor write starts the send, and its status is not checked.
     * Android allows only one outstanding GATT write, so only the first fragment is written here
     * and onCharacteristicWrite sends the rest. For example, with three fragments: one write here,
     * two from write callbacks, then the reader's reply. An empty fragment list disconnects at once.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        Log.i(TAG, "onDescriptorWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        List<byte[]> dataFragments = BleCommandDataHelper.prepareProtocolFragments(mCurrentBleMessage);
        if(dataFragments.isEmpty()) {
            Log.i(TAG, name + ": " + address + " - invalid command data to send");
            disconnect(gatt);
            return;
        }
        byte[] data;
        this.mReentrantLock.lock();
        try {
            // put replaces any queue left for this address, so fragments from an earlier exchange
            // are dropped.
            this.mCommandDataFragments.put(address, new LinkedList<>(dataFragments));
            // The first poll takes fragment one, so with three fragments the queue holds two
            // afterwards.
            data = this.mCommandDataFragments.get(address).poll();
        } finally {
            this.mReentrantLock.unlock();
        }

        if(transmitData(gatt, data) == false) {
            Log.i(TAG, name + ": " + address + " - transmit data failed");
            disconnect(gatt);
        }
    }

    /**
     * Keeps only the low eight bits of each int: 0x1FF becomes (byte)0xFF, which is -1, and 200
     * becomes -56.
     */
    public byte[] IntArrayToByteArray(int[] bytes) {
        byte[] byteArray = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++){
            byteArray[i] = (byte)(bytes[i]  & 0xFF);
        }

        return byteArray;
    }

    /**
     * Only forwards to the base class; replies arrive as notifications in onCharacteristicChanged.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Three cases are handled. A value equal to the ACK bytes is parsed and wrapped in event args.
     * A value starting with SyncBytes replaces mCurrentBleMessage with a newly parsed message. Any
     * other value counts as a continuation and needs a current message. Both non-ACK cases append
     * a fragment afterwards.
     */
    private void handleAxTraxResponse(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] ackBytes = new AckProtocolMessage().toBytes();

        if (Arrays.equals(value, ackBytes)) {
            Log.i(TAG, name + " : " + address + " - Characteristic" + characteristic.getUuid() + " Got ACK response");
            BleProtocolMessageEventArgs messageEventArgs = new BleProtocolMessageEventArgs(name, address, BleProtocolMessageHelper.ParseMessage(value));
            new MessageReceivedListener(messageEventArgs).setOnMessageReceivedListener(new MessageReceivedListener.OnMessageReceivedListener() {

                @Override
                public void onMessageReceived(BleProtocolMessageEventArgs eventArgs) {
                }

                @Override
                public void onMessageSent(BleProtocolMessageEventArgs eventArgs) {
                }
            });
        } else {
            // copyOfRange pads with zeros when value is shorter than SyncBytes, so a short value
            // is compared in its padded form.
            if (Arrays.equals(Arrays.copyOfRange(value, 0, BleProtocolMessage.SyncBytes.length), BleProtocolMessage.SyncBytes)) {
                mCurrentBleMessage = BleProtocolMessageHelper.ParseMessage(value);
                Log.i(TAG, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " Got new application response " + mCurrentBleMessage);
            } else {
                Log.i(TAG, name + " : " + address + " - Characteristic" + characteristic.getUuid() + "Got fragmented application response");

                if (mCurrentBleMessage == null) {
                    Log.i(TAG, name + " : " + address + " - no parent message found for fragment !");
                    disconnect(gatt);
                    return;
                }
            }

            // The first argument is bytes 0–1 read big-endian by toShort; the body drops two bytes
            // at each end. For example, a 10-byte value gives bytes 2..7. Values under 4 bytes
            // throw, and onCharacteristicChanged catches and reports the exception.
            mCurrentBleMessage.appendFragment(toShort(value, 0),Arrays.copyOfRange(value, 2, value.length - 2));
        }

        // Once the message is complete the ACK is queued, and onCharacteristicWrite disconnects
        // when it has been written; a failed transmit disconnects here.
        if (mCurrentBleMessage != null && mCurrentBleMessage.getIsFullMessage()) {
            if (transmitData(gatt, ackBytes) == false) {
                Log.i(TAG, name + " : " + address + " - Transmit ACK on application response faild !");
                disconnect(gatt);
            }
        }
    }

    /**
     * Adds each notification to mCurrentBleMessage, creating one from ParseMessage(null) when none
     * exists. A first byte of 4 makes the accumulated payload final: it is parsed, wrapped in
     * event args, and the connection is dropped.
     */
    private void handleBioAdminResponse(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mCurrentBleMessage == null) {
            mCurrentBleMessage = BleProtocolMessageHelper.ParseMessage(null);
        }

        byte[] headerSlice = Arrays.copyOfRange(value, 0, 2);
        // The fragment keeps bytes 0–1 and bytes 4 up to the last byte, which is excluded. A
        // 10-byte value gives 2 + 5 = 7 bytes, and values under 5 bytes throw.
        byte[] payloadSlice = Arrays.copyOfRange(value, 4, value.length - 1);

        byte[] fragment = new byte[headerSlice.length + payloadSlice.length];
        System.arraycopy(headerSlice, 0, fragment, 0, headerSlice.length);
        System.arraycopy(payloadSlice, 0, fragment, headerSlice.length, payloadSlice.length);

        // value[2] is passed as the fragment's first argument; bytes 2, 3 and the last byte are
        // not part of the fragment body.
        mCurrentBleMessage.appendFragment(value[2], fragment);

        if (value[0] == 4) {
            Log.i(TAG, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " Got ACK response");

            byte[] payload = mCurrentBleMessage.getPayload();
            Log.i(TAG, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " full value updated - " + new String(payload, StandardCharsets.UTF_8));

            BleProtocolMessageEventArgs messageEventArgs = new BleProtocolMessageEventArgs(name, address, BleProtocolMessageHelper.ParseMessage(payload));
            new MessageReceivedListener(messageEventArgs).setOnMessageReceivedListener(new MessageReceivedListener.OnMessageReceivedListener() {
                @Override
                public void onMessageReceived(BleProtocolMessageEventArgs eventArgs) {
                }

                @Override
                public void onMessageSent(BleProtocolMessageEventArgs eventArgs) {
                }
            });

            // disconnect also sets mCurrentBleMessage to null, so the next exchange starts a new
            // message.
            disconnect(gatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        byte[] value = characteristic.getValue();

        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        // Any exception from logging or parsing, such as a value too short for the slices, is
        // logged and sent to Crashes rather than thrown out of the Bluetooth callback.
        try  {
            Log.i(TAG, name + " : " + address + " - characteristic " + characteristic.getUuid() + " value updated - " + new String(value, StandardCharsets.UTF_8));

            handleResponse(value, name, address, gatt, characteristic);
        } catch (Exception ex) {
            Log.i(TAG, name + " : " + address + " - characteristic " + characteristic.getUuid() + " value parse error");
            Crashes.trackError(ex);
        }
    }

    private void handleResponse(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The protocol comes from the service UUID of the latest connectDevice, not from the
        // characteristic that changed.
        if (BleSettings.ServiceUUIDs.isAxTraxService(mCurrentServiceUUID.getService())) {
            handleAxTraxResponse(value, name, address, gatt, characteristic);
        } else {
            handleBioAdminResponse(value, name, address, gatt, characteristic);
        }
    }

    /**
     * Reads two bytes big-endian: {0x01, 0x02} gives 0x0102 = 258, and {0xFF, 0xFE} gives
     * (short)0xFFFE = -2. b must hold index + 1.
     */
    public static short toShort(byte[] b, int index) {
        int lo = b[index + 1] & 0xff;
        int hi = b[index] & 0xff;

        return (short) (hi << 8 | lo);
    }

    /**
     * Returns false when the service or the receive characteristic is missing, or when any step
     * cannot be queued. The client characteristic configuration descriptor is the one written. A true
     * result only means the write was queued, and completion arrives in onDescriptorWrite.
     */
    private boolean setReceiveNotifications(BluetoothGatt gatt, boolean enabled) {
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();
        Log.i(TAG, name + ": " + address + " setting receive notification to " + enabled);

        // UUID.fromString throws IllegalArgumentException for a malformed service string.
        android.bluetooth.BluetoothGattService service = gatt.getService(UUID.fromString(mCurrentServiceUUID.getService()));
        if(service == null){
            Log.i(TAG, name + ": " + address + " - service not found");
            return false;
        }

        boolean isSuccess = false;

        BluetoothGattCharacteristic currentCharacteristic = service.getCharacteristic(UUID.fromString(mCurrentServiceUUID.getReceiveCharacteristic()));
        if(currentCharacteristic == null) {
            Log.i(TAG, name + ": " + address + " - receive characteristic not found");
            return false;
        }

        // Get notification
        BluetoothGattDescriptor descriptor = currentCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if(descriptor == null) {
            Log.i(TAG, name + ": " + address + " - receive descriptor not found");
            return false;
        }

        // setValue only stores the bytes locally; nothing reaches the peripheral until
        // writeDescriptor.
        isSuccess = descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if(!isSuccess) return false;

        // indications only where the characteristic cannot notify
        if (enabled && (currentCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            isSuccess = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if(!isSuccess) return false;
        }

        // This enables local delivery of onCharacteristicChanged; the descriptor write that
        // follows is what tells the peripheral to send.
        isSuccess = gatt.setCharacteristicNotification(currentCharacteristic, enabled);
        if(!isSuccess) return false;

        // Android accepts one outstanding GATT operation, so this returns false while another is
        // still pending.
        isSuccess = gatt.writeDescriptor(descriptor);
        if(!isSuccess) return false;

        return isSuccess;
    }

    /**
     * Looks up the transmit characteristic on each call. It returns false for null or empty data,
     * a missing service or characteristic, or a rejected write. True only means the write was
     * queued, and completion comes in onCharacteristicWrite.
     */
    private boolean transmitData(BluetoothGatt gatt, byte[] data) {
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        if(data == null || data.length == 0) {
            Log.i(TAG, name + ": " + address + " - data is null");
            return false;
        }

        android.bluetooth.BluetoothGattService service = gatt.getService(UUID.fromString(mCurrentServiceUUID.getService()));
        if(service == null){
            Log.i(TAG, name + ": " + address + " - service not found");
            return false;
        }

        BluetoothGattCharacteristic currentCharacteristic = service.getCharacteristic(UUID.fromString(mCurrentServiceUUID.getTransmitCharacteristic()));
        if(currentCharacteristic == null) {
            Log.i(TAG, name + ": " + address + " - transmit characteristic not found");
            return false;
        }

        Log.i(TAG, name + ": " + address + " - transmit characteristic " + currentCharacteristic.getUuid() + " - data: " + ByteStringHelper.bytesToHex(data));

        boolean isSuccess = false;

        isSuccess = currentCharacteristic.setValue(data);
        if(!isSuccess) return false;

        isSuccess = gatt.writeCharacteristic(currentCharacteristic);
        if (!isSuccess) return false;

        return isSuccess;
    }

    /**
     * Returns the field itself, not a copy, so callers see changes made by the callbacks, and
     * changes they make affect isDeviceConnected.
     */
    public HashMap<String, BluetoothGatt> getConnectedDevices() {
        return mConnectedDevices;
    }

    /**
     * Returns the live set that connectDevice and onConnectionStateChange change.
     */
    public HashSet<String> getPeripheralConnectionPending() {
        return mPeripheralConnectionPending;
    }

    /**
     * Only addresses recorded after a successful STATE_CONNECTED count; a pending address gives
     * false.
     */
    public boolean isDeviceConnected(String address) {
        if(address == null || address == "") return false;
        return mConnectedDevices.containsKey(address);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
