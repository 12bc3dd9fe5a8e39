/*
 * Message type codes paired with the integer that toBytes writes as the type byte; Unknown is 0.
 */
package com.alvolin.blelib.protocol;

public enum BleProtocolMessageTypeEnum {

    Unknown(0),
    Activate(14),
    Ack(121);

    private int messageType;

    private BleProtocolMessageTypeEnum(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }

}
