// Stand-in for a door reader, a BLE device of the AxTrax or BioAdmin family that the app opens by
// sending the user ID over GATT (see the class comment for what it does and its API).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.alvolin.blelib.serviceUUID.AxTraxServiceUUIDs;
import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a door reader (a BLE device) of the AxTrax or the BioAdmin family, built on
 * Robolectric's Bluetooth shadows.
 *
 * <p>The reader advertises its service UUID (a scan result on the default adapter's
 * {@code ShadowBluetoothLeScanner}), accepts a GATT connection (the device's connection
 * interceptor), shows its service with a transmit characteristic (written by the app) and a
 * receive characteristic (notify, with the 0x2902 descriptor), collects every fragment written to
 * transmit and, once the message is complete (or the app disconnects first), reassembles and
 * checks it: bio - 20-byte fragments with START/MIDDLE/LAST marks, lengths, sequence numbers and
 * checksums, then the message's start byte, type, extra data length and both checksums; axtrax -
 * sync bytes, version, length field and type. It prints one line (System.out):
 * {@code reader <name> <address> <family>: user <id>} or
 * {@code reader <name> <address> <family>: rejected, <what check failed>}.
 *
 * <p>A complete message is answered a moment later by notification on receive, when the app
 * enabled notifications (0x2902 set to notify) and is still connected: bio - a 32-byte response
 * (type activate, error code success) in START and LAST fragments; axtrax - an ACK message (sync
 * bytes, version, length 1, type 121), which the app acknowledges by writing an ACK back. On
 * disconnect it prints {@code reader <name> <address> <family>: disconnected, reply delivered}
 * (with {@code , acknowledged} after an ACK) or {@code disconnected, no reply delivered}.
 *
 * <p>API: {@code new DoorReader(serviceUUIDs, name, address, rssi).install()} makes it discoverable
 * and connectable (call it before or during a scan); {@link #leave()} takes it out of range. The
 * connection is accepted a moment later, on the main looper (idle it). {@link #name()} and
 * {@link #address()} tell who it is; {@link #userId()} (null when rejected or nothing arrived) and
 * {@link #lastLine()} tell what the last connection delivered; {@link #answered()} tells whether
 * the app received the reply (and acknowledged it, axtrax) and then disconnected;
 * {@link #toString()} describes the reader.
 */
public final class DoorReader {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_WRITE = 20; // ATT default MTU 23 minus 3
    private static final byte START = 0x02, MIDDLE = 0x03, LAST = 0x04;
    private static final int ACTIVATE = 14;
    private static final int ACK = 121;

    private final IBleServiceUUID uuids;
    private final String address;
    private final String name;
    private final int rssi;
    private final boolean axtrax;

    private final List<byte[]> fragments = new ArrayList<>();
    private ScanResult advertised;
    private Long userId;
    private String lastLine;
    private boolean notifying, connected, complete, replyDelivered, acknowledged, answered;

    public DoorReader(IBleServiceUUID uuids, String name, String address, int rssi) {
        this.uuids = uuids;
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.axtrax = uuids instanceof AxTraxServiceUUIDs;
    }

    /** Puts the reader in range: it advertises and accepts connections. */
    public DoorReader install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        advertised = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertised); // delivered by every later startScan whose filters match
        for (ScanCallback running : new ArrayList<>(scanner.getScanCallbacks())) {
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertised);
        }
        return this;
    }

    /** Takes the reader out of range: later scans do not see it and a connection never completes. */
    public DoorReader leave() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(null);
        // the shadow scanner has no remove; its private result set is what startScan delivers
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        results.remove(advertised);
        return this;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    public Long userId() {
        return userId;
    }

    public String lastLine() {
        return lastLine;
    }

    public boolean answered() {
        return answered;
    }

    @Override
    public String toString() {
        return "reader " + name + " " + address + " " + family() + " service " + uuids.getService() + " rssi " + rssi;
    }

    private String family() {
        return axtrax ? "axtrax" : "bio";
    }

    /** Flags (LE general discoverable) and the complete list of 128-bit service UUIDs. */
    private byte[] advertisement() {
        UUID service = UUID.fromString(uuids.getService());
        byte[] uuid = ByteBuffer.allocate(16)
                .putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits()).array();
        byte[] adv = new byte[3 + 2 + 16];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = 17; adv[4] = 0x07;
        for (int i = 0; i < 16; i++) adv[5 + i] = uuid[15 - i]; // little-endian on air
        return adv;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids.getService()),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(uuids.getTransmitCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(uuids.getReceiveCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), tx, rx));
        fragments.clear();
        notifying = complete = replyDelivered = acknowledged = answered = false;
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /** Sits between the GATT and the app's callback: sees every write, then passes it on. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic tx;
        private final BluetoothGattCharacteristic rx;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
            this.app = app;
            this.tx = tx;
            this.rx = rx;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) closed();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid()))
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == tx) received(gatt, characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        /** A fragment of the message, or after the reply the app's ACK (axtrax). */
        private void received(BluetoothGatt gatt, byte[] value) {
            if (complete) {
                acknowledged |= replyDelivered && axtrax && value.length == 8 && value[0] == 'S' && value[1] == 'R'
                        && (value[7] & 0xFF) == ACK;
                return;
            }
            fragments.add(value);
            if (!messageComplete()) return;
            complete = true;
            finish();
            Handler main = new Handler(Looper.getMainLooper());
            for (byte[] notification : reply()) {
                main.post(() -> {
                    if (!notifying || !connected) return;
                    replyDelivered = true;
                    rx.setValue(notification);
                    app.onCharacteristicChanged(gatt, rx);
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private boolean messageComplete() {
        byte[] last = fragments.get(fragments.size() - 1);
        if (!axtrax) return last.length > 0 && last[0] == LAST;
        byte[] m = joined(fragments);
        return m.length >= 7 && m.length >= 7 + littleEndian(m, 3, 4);
    }

    /** bio: response message (start, type, CID, terminal, params, error code, extra data length,
     *  checksums), cut into START/.../LAST fragments; axtrax: one ACK message. */
    private List<byte[]> reply() {
        List<byte[]> out = new ArrayList<>();
        if (axtrax) {
            out.add(new byte[]{'S', 'R', 1, 1, 0, 0, 0, (byte) ACK});
            return out;
        }
        byte[] m = new byte[32];
        m[0] = 0x21;
        m[1] = ACTIVATE;
        Arrays.fill(m, 24, 28, (byte) 0x30); // error code success
        m[30] = sum(m, 0, 30);
        for (int from = 0, seq = 1; from < m.length; from += 16, seq++) {
            int length = Math.min(16, m.length - from);
            byte[] f = new byte[MAX_WRITE];
            f[0] = seq == 1 ? START : (from + length == m.length ? LAST : MIDDLE);
            f[1] = (byte) (length + 3);
            f[2] = (byte) seq;
            System.arraycopy(m, from, f, 3, length);
            f[19] = sum(f, 1, 19);
            out.add(f);
        }
        return out;
    }

    private void closed() {
        if (!complete) finish();
        answered = replyDelivered && (!axtrax || acknowledged);
        String outcome = replyDelivered ? "reply delivered" + (acknowledged ? ", acknowledged" : "") : "no reply delivered";
        System.out.println("reader " + name + " " + address + " " + family() + ": disconnected, " + outcome);
    }

    private void finish() {
        userId = null;
        String outcome;
        try {
            userId = axtrax ? readAxTrax() : readBio();
            outcome = "user " + Long.toUnsignedString(userId);
        } catch (IllegalArgumentException rejected) {
            outcome = "rejected, " + rejected.getMessage();
        }
        lastLine = "reader " + name + " " + address + " " + family() + ": " + outcome;
        System.out.println(lastLine);
    }

    private static byte[] joined(List<byte[]> parts) {
        int size = 0;
        for (byte[] part : parts) size += part.length;
        ByteBuffer all = ByteBuffer.allocate(size);
        for (byte[] part : parts) all.put(part);
        return all.array();
    }

    /** SR, version 1, length (4 bytes, lowest first) of type + payload, type, payload = ID. */
    private long readAxTrax() {
        check(!fragments.isEmpty(), "nothing received");
        for (int i = 0; i < fragments.size(); i++)
            check(fragments.get(i).length <= MAX_WRITE, "fragment " + (i + 1) + " has " + fragments.get(i).length + " bytes");
        byte[] m = joined(fragments);
        check(m.length >= 8, "message of " + m.length + " bytes is too short");
        check(m[0] == 'S' && m[1] == 'R', String.format("sync bytes %02x %02x", m[0], m[1]));
        check(m[2] == 1, "version " + m[2]);
        int length = (int) littleEndian(m, 3, 4);
        check(length == m.length - 7, "length field " + length + " but " + (m.length - 7) + " bytes follow");
        check((m[7] & 0xFF) == ACTIVATE, "type " + (m[7] & 0xFF) + " is not activate");
        check(m.length - 8 <= 8, "user ID of " + (m.length - 8) + " bytes");
        return littleEndian(m, 8, m.length - 8);
    }

    /**
     * Fragments: mark, data length + 3, sequence number, 16 data bytes (zero filled), checksum of
     * bytes 1-18. Message: start 0x21, type, CID, terminal, params, error code, extra data length
     * (2 bytes, lowest first), header checksum, extra data checksum, extra data = ID with its first
     * four bytes reversed.
     */
    private long readBio() {
        check(!fragments.isEmpty(), "nothing received");
        List<byte[]> data = new ArrayList<>();
        int count = fragments.size();
        for (int i = 0; i < count; i++) {
            byte[] f = fragments.get(i);
            String which = "fragment " + (i + 1);
            check(f.length == MAX_WRITE, which + " has " + f.length + " bytes");
            byte mark = i == 0 ? START : (i == count - 1 ? LAST : MIDDLE);
            check(f[0] == mark, which + " mark " + f[0] + ", expected " + mark);
            int length = f[1] - 3;
            check(length >= 1 && length <= 16 && (length == 16 || i == count - 1), which + " data length " + length);
            check((f[2] & 0xFF) == i + 1, which + " sequence number " + (f[2] & 0xFF));
            check(f[19] == sum(f, 1, 19), String.format("%s checksum %02x, expected %02x", which, f[19], sum(f, 1, 19)));
            byte[] part = new byte[length];
            System.arraycopy(f, 3, part, 0, length);
            data.add(part);
        }
        byte[] m = joined(data);
        check(m.length >= 32, "message of " + m.length + " bytes is too short");
        check(m[0] == 0x21, "start byte " + m[0]);
        check((m[1] & 0xFF) == ACTIVATE, "type " + (m[1] & 0xFF) + " is not activate");
        int extraLength = (int) littleEndian(m, 28, 2);
        check(extraLength == m.length - 32, "extra data length " + extraLength + " but " + (m.length - 32) + " bytes follow");
        check(m[30] == sum(m, 0, 30), "header checksum");
        check(m[31] == sum(m, 32, m.length), "extra data checksum");
        check(extraLength <= 8, "user ID of " + extraLength + " bytes");
        byte[] id = new byte[extraLength];
        System.arraycopy(m, 32, id, 0, extraLength);
        for (int i = 0, j = Math.min(4, extraLength) - 1; i < j; i++, j--) {
            byte b = id[i]; id[i] = id[j]; id[j] = b;
        }
        return littleEndian(id, 0, id.length);
    }

    private static byte sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return (byte) s;
    }

    private static long littleEndian(byte[] b, int from, int count) {
        long v = 0;
        for (int i = count - 1; i >= 0; i--) v = (v << 8) | (b[from + i] & 0xFF);
        return v;
    }

    private static void check(boolean ok, String failure) {
        if (!ok) throw new IllegalArgumentException(failure);
    }
}
