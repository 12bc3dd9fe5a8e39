/*
 * Builds analytics event names as space-joined strings, with one nested class per area, so a key
 * reads like "BLE Scanner Start". Each nested class builds its private prefix, then its keys from
 * that prefix, when the class is first used. Locale.getDefault has no effect here, because every
 * argument is a plain string. The names are sent through App Center Analytics by code such as
 * BleService.
 */
package com.alvolin.blelib.analytics;

import java.util.Locale;

public class AnalyticsKeys {
    public static class BLE {
        /**
         * Yields "BLE BLEID"; BleService uses it for both the automatic id and the custom id.
         */
        public static String BLEID = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "BLEID");

        public static class Service {
            /**
             * The prefix must stay declared above the keys. Static fields initialize in text
             * order, so a key placed above it would read a null prefix and become "null Start".
             */
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "Service");
            /**
             * "BLE Service Start" is sent once, when BleService starts App Center.
             */
            public static String Start = String.format(Locale.getDefault(), "%1$s %2$s", Service.prefix,"Start");
            public static String Stop = String.format(Locale.getDefault(), "%1$s %2$s", Service.prefix,"Stop");
            public static String State = String.format(Locale.getDefault(), "%1$s %2$s", Service.prefix,"State");
        }

        public static class Automation {
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "Automation");
            public static String Start = String.format(Locale.getDefault(), "%1$s %2$s", Automation.prefix,"Start");
            public static String Stop = String.format(Locale.getDefault(), "%1$s %2$s", Automation.prefix,"Stop");
        }

        public static class Device {
            /**
             * Device keys share the "BLE Device" prefix, so Found becomes "BLE Device Found".
             */
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "Device");
            public static String Found = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"Found");
            public static String StateChanged = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"StateChanged");
            public static String Detected = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"Detected");
            public static String Edit = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"Edit");
            public static String Hide = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"Hide");
            public static String Tags = String.format(Locale.getDefault(), "%1$s %2$s", Device.prefix,"Tags");
        }

        public static class Characteristic {
            /**
             * Keys read "BLE Characteristic Read" and "BLE Characteristic Write".
             */
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "Characteristic");
            public static String Read = String.format(Locale.getDefault(), "%1$s %2$s", Characteristic.prefix,"Read");
            public static String Write = String.format(Locale.getDefault(), "%1$s %2$s", Characteristic.prefix,"Write");
        }

        public static class ProtocolMessage {
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "ProtocolMessage");
            public static String Sent = String.format(Locale.getDefault(), "%1$s %2$s", ProtocolMessage.prefix,"Sent");
            public static String Received = String.format(Locale.getDefault(), "%1$s %2$s", ProtocolMessage.prefix,"Received");
        }

        public static class Scanner {
            /**
             * BleService sends these on each scan start and stop, including stops triggered by the
             * timeout.
             */
            private static String prefix = String.format(Locale.getDefault(), "%1$s %2$s", "BLE", "Scanner");
            public static String Start = String.format(Locale.getDefault(), "%1$s %2$s", Scanner.prefix,"Start");
            public static String Stop = String.format(Locale.getDefault(), "%1$s %2$s", Scanner.prefix,"Stop");
        }
    }

    public static class NFC {
        /**
         * With a single argument this is just "NFC", so NFC keys read "NFC Start" and so on, with
         * no BLE level.
         */
        private static String prefix = String.format(Locale.getDefault(), "%1$s", "NFC");
        public static String Start = String.format(Locale.getDefault(), "%1$s %2$s", NFC.prefix,"Start");
        public static String Stop = String.format(Locale.getDefault(), "%1$s %2$s", NFC.prefix,"Stop");
        public static String ProcessCommand = String.format(Locale.getDefault(), "%1$s %2$s", NFC.prefix,"ProcessCommand");
    }

    public static class App {
        /**
         * A top-level area like NFC, so its keys read "App Start", "App Sleep" and "App Resume".
         */
        private static String prefix = String.format(Locale.getDefault(), "%1$s", "App");
        public static String Start = String.format(Locale.getDefault(), "%1$s %2$s", App.prefix,"Start");
        public static String Sleep = String.format(Locale.getDefault(), "%1$s %2$s", App.prefix,"Sleep");
        public static String Resume = String.format(Locale.getDefault(), "%1$s %2$s", App.prefix,"Resume");
    }

    public static class Culture {
        private static String prefix = String.format(Locale.getDefault(), "%1$s", "Culture");
        public static String Updated = String.format(Locale.getDefault(), "%1$s %2$s", Culture.prefix,"Updated");
    }
}
