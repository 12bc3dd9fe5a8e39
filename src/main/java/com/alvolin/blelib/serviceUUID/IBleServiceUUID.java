package com.alvolin.blelib.serviceUUID;

/**
 * The GATT layout of one reader family: the service the reader advertises, the characteristic the
 * reader notifies on (receive) and the one the app writes to (transmit). Each value is a lowercase
 * canonical UUID string, because scan results are matched against UUID.toString().
 */
public interface IBleServiceUUID {

    String getService();

    String getReceiveCharacteristic();

    String getTransmitCharacteristic();

}
