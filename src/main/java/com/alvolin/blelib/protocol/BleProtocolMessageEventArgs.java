package com.alvolin.blelib.protocol;

public class BleProtocolMessageEventArgs {
    // data implementation for message send/message recieved events

    /**
     * constructor
     *
     * @param name    String / device name
     * @param address String / device BLE address
     * @param message IBleProtocolMessage / message to be sent
     */

    public BleProtocolMessageEventArgs(String name, String address, IBleProtocolMessage message) {
        // The fields are public, so any holder can change them after construction.
        this.Name = name;
        this.Address = address;
        this.Message = message;
    }


    public String Name;
    public String Address;
    public IBleProtocolMessage Message;
}
