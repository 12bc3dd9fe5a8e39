/*
 * Contract shared by the device-family messages: fragments are added by id, the payload is
 * initialized from bytes, and toBytes serializes the message.
 */
package com.alvolin.blelib.protocol;

import com.alvolin.blelib.DeviceFamilyEnum;

public interface IBleProtocolMessage {

    boolean getIsFullMessage();

    void appendFragment(short fragmentId, byte[] fragment);

    DeviceFamilyEnum getDeviceFamily();

    int getMessageType();

    byte[] getPayload();

    void initPayload(byte[] payload);

    byte[] toBytes();

}
