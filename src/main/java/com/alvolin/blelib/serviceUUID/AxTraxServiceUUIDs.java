package com.alvolin.blelib.serviceUUID;

/**
 * UUIDs of the AxTrax reader service and its characteristics.
 */
public class AxTraxServiceUUIDs implements IBleServiceUUID {

    private static final String SERVICE = "222d0001-2211-43e5-9177-ad421918c78b";
    private static final String TRANSMIT_CHARACTERISTIC = "222d0002-2211-43e5-9177-ad421918c78b";
    private static final String RECEIVE_CHARACTERISTIC = "222d0003-2211-43e5-9177-ad421918c78b";

    public AxTraxServiceUUIDs() {
    }

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public String getReceiveCharacteristic() {
        return RECEIVE_CHARACTERISTIC;
    }

    @Override
    public String getTransmitCharacteristic() {
        return TRANSMIT_CHARACTERISTIC;
    }

    /**
     * The service UUID, as logged with each found device.
     */
    @Override
    public String toString() {
        return getService();
    }
}
