/*
 * Device family enum with an int code; only Unknown sets one, Integer.MIN_VALUE, so AxTrax and
 * BioAdmin report 0.
 */
package com.alvolin.blelib;

public enum DeviceFamilyEnum {
    Unknown(Integer.MIN_VALUE),
    AxTrax,
    BioAdmin;

    private int deviceFamily;

    DeviceFamilyEnum() {

    }

    DeviceFamilyEnum(int devicefamily) {
        deviceFamily = devicefamily;
    }

    public int getDeviceFamily() {
        return deviceFamily;
    }
}
