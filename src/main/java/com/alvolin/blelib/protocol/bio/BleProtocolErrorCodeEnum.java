/*
 * Error codes as 32-bit ints that the BioAdmin message writes into its header as four bytes;
 * Unknown uses Integer.MIN_VALUE.
 */
package com.alvolin.blelib.protocol.bio;

public enum BleProtocolErrorCodeEnum {

    Unknown(Integer.MIN_VALUE),
    Success(0x3030_3030),
    Fail(0x4630_3031);

    private int errorCode;

    private BleProtocolErrorCodeEnum(int ErrorCode) {
        errorCode = ErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
