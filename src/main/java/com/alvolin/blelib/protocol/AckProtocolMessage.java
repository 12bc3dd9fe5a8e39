/*
 * An AxTrax message whose type is preset to the Ack code, 121, with an empty payload.
 */
package com.alvolin.blelib.protocol;

import com.alvolin.blelib.protocol.axtrax.BleProtocolMessage;

/**
 * Acknowledge message
 */

public class AckProtocolMessage extends BleProtocolMessage {

    public AckProtocolMessage() {
        this.setMessageType(BleProtocolMessageTypeEnum.Ack.getMessageType());
    }
}
