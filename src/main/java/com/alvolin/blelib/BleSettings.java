/*
 * Holds the library's version strings and the two BLE service definitions that scanning filters on
 * and that transmitBLEID uses to pick a protocol. Lookups compare service UUID strings with
 * equals, which is case-sensitive.
 */
package com.alvolin.blelib;

import com.alvolin.blelib.serviceUUID.AxTraxServiceUUIDs;
import com.alvolin.blelib.serviceUUID.BioAdminServiceUUIDs;
import com.alvolin.blelib.serviceUUID.IBleServiceUUID;

import java.util.Arrays;
import java.util.List;

public final class BleSettings {
    public static String versionName = "1.3";
    public static String versionCode = "13";

    public static class ServiceUUIDs {
        private static IBleServiceUUID mAxTrax = new AxTraxServiceUUIDs();
        private static IBleServiceUUID mBioAdmin = new BioAdminServiceUUIDs();

        public static IBleServiceUUID getAxTrax()
        {
            return mAxTrax;
        }

        public static IBleServiceUUID getBioAdmin() {
            return mBioAdmin;
        }

        private static void setAxTrax(IBleServiceUUID axtrax)
        {
            mAxTrax = axtrax;
        }

        /**
         * Returns null when the string matches neither service. A null argument throws
         * NullPointerException.
         */
        public static IBleServiceUUID getBLEServiceByUUID(String uuid) {
            if (uuid.equals(mAxTrax.getService()))
                return mAxTrax;
            if (uuid.equals(mBioAdmin.getService()))
                return mBioAdmin;

            return null;
        }

        /**
         * Arrays.asList gives a fixed-size list, so add or remove on it throws
         * UnsupportedOperationException.
         */
        public static List<String> getAllServiceUUIDs() {
            return Arrays.asList(mAxTrax.getService(), mBioAdmin.getService());
        }

        /**
         * A null argument returns false, since equals is called on the stored service string.
         */
        public static boolean isAxTraxService(String service)
        {
            return mAxTrax.getService().equals(service);
        }
    }
}
