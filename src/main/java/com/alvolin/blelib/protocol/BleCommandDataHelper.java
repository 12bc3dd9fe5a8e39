/*
 * Picks the fragment builder for a message's device family from a static map and hands it the
 * message's serialized bytes.
 */
package com.alvolin.blelib.protocol;

import com.alvolin.blelib.DeviceFamilyEnum;
import com.alvolin.blelib.protocol.axtrax.BleProtocolFragmentsBuilder;

import java.util.HashMap;
import java.util.List;

public class BleCommandDataHelper {

    /**
     * Only AxTrax and BioAdmin have builders; any other family makes prepareProtocolFragments
     * return null.
     */
    private static HashMap<DeviceFamilyEnum, IBleProtocolFragmentsBuilder> protocolFragmentsBuilders = new HashMap<DeviceFamilyEnum, IBleProtocolFragmentsBuilder>() {{
        put(DeviceFamilyEnum.AxTrax, new BleProtocolFragmentsBuilder());
        put(DeviceFamilyEnum.BioAdmin, new com.alvolin.blelib.protocol.bio.BleProtocolFragmentsBuilder());
    }};

    public static List<byte[]> prepareProtocolFragments(IBleProtocolMessage message) {
        // A null family also yields null rather than a list, so callers get no fragments to send.
        if (message.getDeviceFamily() == null) return null;

        if (protocolFragmentsBuilders.containsKey(message.getDeviceFamily()))
            return protocolFragmentsBuilders.get(message.getDeviceFamily()).prepareProtocolFragments(message.toBytes());

        return null;
    }

}
