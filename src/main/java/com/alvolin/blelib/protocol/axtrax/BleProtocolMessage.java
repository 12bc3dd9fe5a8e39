/*
 * AxTrax message that serializes as two sync characters, a version byte, a four-byte payload
 * length, a one-byte message type and then the payload. SyncBytes, Version and PayloadLength are
 * static. Calling initPayload on any instance therefore changes the length that every instance
 * writes. getIsFullMessage compares that shared length with the payload of the instance it is
 * called on.
 */
package com.alvolin.blelib.protocol.axtrax;

import com.alvolin.blelib.DeviceFamilyEnum;
import com.alvolin.blelib.helpers.ByteArrayHelper;
import com.alvolin.blelib.protocol.BleProtocolMessageTypeEnum;
import com.alvolin.blelib.protocol.IBleProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class BleProtocolMessage implements IBleProtocolMessage {

    public static byte[] SyncBytes = new byte[]{'S', 'R'};
    public static byte Version = 1;
    /**
     * Starts at 1, meaning just the type byte and an empty payload; initPayload sets it to the
     * payload length plus one.
     */
    public static int PayloadLength = 1;

    private int messageType = BleProtocolMessageTypeEnum.Unknown.getMessageType();
    private HashMap<Short, byte[]> fragments = new HashMap<Short, byte[]>();
    private byte[] payload = new byte[0];

    public BleProtocolMessage() {
        // base constructor
    }

    @Override
    public void initPayload(byte[] userIdBytes) {
        this.setMessageType(BleProtocolMessageTypeEnum.Activate.getMessageType());
        // Keeps the first eight bytes, and copyOfRange zero-pads a shorter input, so PayloadLength
        // always becomes 9 here.
        byte[] payload = Arrays.copyOfRange(userIdBytes, 0, 8);
        this.setPayload(payload);
        PayloadLength = payload.length + 1;
    }

    /**
     * setter - Payload data, ignored when null or empty
     *
     * @param payload byte[]
     */

    public void setPayload(byte[] payload) {
        // Null or empty input keeps the current payload. A copy is stored, so later changes to the
        // caller's array do not reach this message.
        if (payload == null || payload.length == 0)
            return;

        this.payload = Arrays.copyOf(payload, payload.length);
    }

    /**
     * serializes the message
     *
     * @return byte[]
     */

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byteArrayOutputStream.write(SyncBytes, 0, SyncBytes.length);

        byteArrayOutputStream.write(Version);
        // Writes the four bytes that ByteArrayHelper.getBytesInt returns for the length; after
        // initPayload this is 9, counting the type byte plus 8 payload bytes.
        byteArrayOutputStream.write(ByteArrayHelper.getBytesInt(PayloadLength), 0, 4);

        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so Ack's 121 and
        // Activate's 14 each take one byte.
        byteArrayOutputStream.write(getMessageType());
        // getPayload returns a copy as long as the field, so payload.length is a valid bound for
        // it.
        byteArrayOutputStream.write(this.getPayload(), 0, payload.length);

        return byteArrayOutputStream.toByteArray();
    }

    public static BleProtocolMessage fromBytes(byte[] rawData) {
        BleProtocolMessage protocolMessage = new BleProtocolMessage();

        return protocolMessage;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public void appendFragment(short fragmentId, byte[] fragment) {
        fragments.put(fragmentId, fragment);
    }

    @Override
    public DeviceFamilyEnum getDeviceFamily() {
        return DeviceFamilyEnum.AxTrax;
    }

    @Override
    public boolean getIsFullMessage() {
        // True once the payload covers the shared length, e.g. 9 <= 8 + 1 after initPayload. A
        // fresh instance gives 1 <= 0 + 1 only while no instance has raised PayloadLength.
        return PayloadLength <= getPayload().length + 1;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    /**
     * getter - Payload data
     *
     * @return byte[]
     */

    @Override
    public byte[] getPayload() {
        // Returns a copy so callers cannot change the stored payload through the result.
        return Arrays.copyOfRange(this.payload, 0, this.payload.length);
    }
}
