/*
 * BioAdmin message serialized as a 30-byte header, a header checksum, an extra-data checksum and
 * then the extra data. The header is a start byte, the type, a two-byte CID, a four-byte
 * TerminalID, parameter blocks of 4, 4 and 8 bytes, a four-byte error code and a two-byte
 * extra-data length. initPayload builds the extra data from a user id. toBytes stamps fixed first
 * bytes into the parameter blocks and computes both checksums as it writes. The user id kept by
 * setUserId is static and so shared by every instance.
 */
package com.alvolin.blelib.protocol.bio;

import com.alvolin.blelib.DeviceFamilyEnum;
import com.alvolin.blelib.helpers.ByteArrayHelper;
import com.alvolin.blelib.helpers.ByteStringHelper;
import com.alvolin.blelib.protocol.BleProtocolMessageTypeEnum;
import com.alvolin.blelib.protocol.IBleProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BleProtocolMessage implements IBleProtocolMessage {

    //send message headers
    public static int PayloadLength = 1;
    public static byte Start = 33;
    public static byte Version = 1;

    public short CID;
    public int TerminalID;

    /**
     * One user id is shared by all instances, and the given array is held without copying.
     */
    private static byte[] mUserId;

    public final int SizeOfParam1 = 4;
    public byte[] Param1 = new byte[SizeOfParam1];

    public final int SizeOfParam2 = 4;
    public byte[] Param2 = new byte[SizeOfParam2];

    public final int SizeOfParam3 = 8;
    public byte[] Param3 = new byte[SizeOfParam3];

    /**
     * toBytes recomputes both checksums on every call, so values set earlier are overwritten.
     */
    private byte HeaderChecksum;
    private byte ExtraDataChecksum;

    public BleProtocolErrorCodeEnum ErrorCode = BleProtocolErrorCodeEnum.Success;
    public short ExtraDataLength;
    public byte[] ExtraData;

    public boolean IsFullMessage = true;

    private HashMap<Short, byte[]> fragments = new HashMap<Short, byte[]>();
    private byte[] payload;
    private int messageType = BleProtocolMessageTypeEnum.Unknown.getMessageType();
    private DeviceFamilyEnum deviceFamily = DeviceFamilyEnum.Unknown;

    public BleProtocolMessage() {
        // base constructor
    }

    /**
     * getter - Payload data
     *
     * @return byte[]
     */

    @Override
    public byte[] getPayload() {
        List<Byte> payload = new ArrayList<>();

        byte[] FullPayload = new byte[payload.size()];
        int index = 0;
        for (byte item : payload) {
            FullPayload[index++] = item;
        }

        return FullPayload;
    }

    @Override
    public void initPayload(byte[] userIdBytes) {
        this.setMessageType(BleProtocolMessageTypeEnum.Activate.getMessageType());
        // Copies the first eight id bytes and zero-pads a shorter id; a null id throws here.
        byte[] payload = Arrays.copyOfRange(userIdBytes, 0, 8);

        // the first four bytes go in reversed order
        byte[] firstFourBytes = Arrays.copyOf(userIdBytes, 4);
        // ByteArrayHelper.reverse is applied to a four-byte copy of the id's start, which then
        // replaces payload bytes 0 to 3; bytes 4 to 7 keep their input order.
        ByteArrayHelper.reverse(firstFourBytes);
        System.arraycopy(firstFourBytes, 0, payload, 0, 4);

        // init ExtraData
        this.ExtraData = payload;
        // ExtraDataLength becomes 8, and toBytes writes that value into the header's last two
        // bytes.
        this.ExtraDataLength = (short) payload.length;
        this.ExtraDataChecksum = ByteStringHelper.getCheckSumBio(payload);
    }

    /**
     * serializes the message
     *
     * @return byte[]
     */

    @Override
    public byte[] toBytes() {
        // The first byte of each parameter block is set on every call, overwriting any value a
        // caller put there; the other bytes keep whatever the public arrays hold.
        Param1[0] = 1;
        Param2[0] = 16;
        Param3[0] = 3;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Start);
        // write(int) keeps only the low eight bits, so the type takes one byte, e.g. 14 after
        // initPayload.
        byteArrayOutputStream.write(this.getMessageType());
        // CID takes two bytes and TerminalID four, in whatever byte order ByteArrayHelper
        // produces.
        byteArrayOutputStream.write(ByteArrayHelper.getBytesShort(CID), 0, 2);
        byteArrayOutputStream.write(ByteArrayHelper.getBytesInt(TerminalID), 0, 4);
        byteArrayOutputStream.write(this.Param1, 0, SizeOfParam1);
        byteArrayOutputStream.write(this.Param2, 0, SizeOfParam2);
        byteArrayOutputStream.write(this.Param3, 0, SizeOfParam3);
        byteArrayOutputStream.write(ByteArrayHelper.getBytesInt(ErrorCode.getErrorCode()), 0, 4);
        byteArrayOutputStream.write(ByteArrayHelper.getBytesShort(ExtraDataLength), 0, 2);
        // Sums the 30 bytes written so far (1+1+2+4+4+4+8+4+2) modulo 256. It has to be taken
        // before the checksum itself is appended.
        HeaderChecksum = ByteStringHelper.getCheckSumBio(byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.write(HeaderChecksum);
        // A null ExtraData gives checksum 0 and no data bytes, so the output is 32 bytes; after
        // initPayload it is 32 + 8 = 40.
        ExtraDataChecksum = ByteStringHelper.getCheckSumBio(ExtraData);
        byteArrayOutputStream.write(ExtraDataChecksum);

        if (ExtraData != null)
            byteArrayOutputStream.write(ExtraData, 0, ExtraData.length);

        return byteArrayOutputStream.toByteArray();
    }

    public static BleProtocolMessage fromBytes(byte[] rawData) {
        BleProtocolMessage protocolMessage = new BleProtocolMessage();

        return protocolMessage;
    }

    public static byte[] getUserId() {
        return mUserId;
    }

    public static void setUserId(byte[] userId) {
        BleProtocolMessage.mUserId = userId;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public void appendFragment(short fragmentId, byte[] fragment) {
        this.fragments.put(fragmentId, fragment);
    }

    @Override
    public DeviceFamilyEnum getDeviceFamily() {
        return DeviceFamilyEnum.BioAdmin;
    }

    @Override
    public boolean getIsFullMessage() {
        return true;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

}
