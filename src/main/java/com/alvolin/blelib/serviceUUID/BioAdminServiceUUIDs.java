package com.alvolin.blelib.serviceUUID;

/**
 * UUIDs of the BioAdmin reader service and its characteristics.
 */
public class BioAdminServiceUUIDs implements IBleServiceUUID {

    private static final String SERVICE = "95880001-7ff8-42e8-a4a4-96e3d2f05cbb";
    private static final String TRANSMIT_CHARACTERISTIC = "95880002-7ff8-42e8-a4a4-96e3d2f05cbb";
    private static final String RECEIVE_CHARACTERISTIC = "95880003-7ff8-42e8-a4a4-96e3d2f05cbb";

    public BioAdminServiceUUIDs() {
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
