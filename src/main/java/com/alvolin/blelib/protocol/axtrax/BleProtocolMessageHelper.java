/*
 * Passes received bytes straight to the AxTrax BleProtocolMessage.fromBytes and returns its
 * result.
 */
package com.alvolin.blelib.protocol.axtrax;

public class BleProtocolMessageHelper {

    public static BleProtocolMessage ParseMessage(byte[] messageBytes) {
        return BleProtocolMessage.fromBytes(messageBytes);
    }
}
