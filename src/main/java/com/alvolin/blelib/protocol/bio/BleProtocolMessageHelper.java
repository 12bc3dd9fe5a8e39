/*
 * Passes received bytes straight to the BioAdmin BleProtocolMessage.fromBytes and returns its
 * result.
 */
package com.alvolin.blelib.protocol.bio;

public class BleProtocolMessageHelper {

    public static BleProtocolMessage ParseMessage(byte[] messageBytes) {
        return BleProtocolMessage.fromBytes(messageBytes);
    }
}
