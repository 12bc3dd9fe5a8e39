package com.alvolin.blelib;

import static org.junit.Assert.assertEquals;

import com.alvolin.blelib.helpers.ByteStringHelper;
import com.alvolin.blelib.protocol.BleCommandDataHelper;
import com.alvolin.blelib.protocol.IBleProtocolMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The bytes a reader receives for user ID 12345 (0x3039, made "39 30" by setCustomBLEID): the
 * message layout, the little-endian lengths, the reversed first four ID bytes, the fragment marks,
 * sequence numbers and checksums.
 */
public class BleProtocolTest {
    private static final byte[] USER_12345 = {0x39, 0x30};

    private static List<String> fragments(IBleProtocolMessage message) {
        message.initPayload(USER_12345);
        List<String> hex = new ArrayList<>();
        for (byte[] fragment : BleCommandDataHelper.prepareProtocolFragments(message))
            hex.add(ByteStringHelper.bytesToHex(fragment));
        return hex;
    }

    @Test
    public void bioMessageGoesOutInThreeCheckedFragments() {
        assertEquals(List.of(
                // START, 16 data bytes + 3, #1: 21 0E, CID, terminal, Param1, Param2; checksum 54
                "021301" + "210E0000" + "00000000" + "01000000" + "10000000" + "54",
                // MIDDLE, #2: Param3, error code 30303030, extra length 08 00, header sum 0B, extra sum 69
                "031302" + "0300000000000000" + "30303030" + "0800" + "0B69" + "54",
                // LAST, 8 data bytes + 3, #3: the ID with its first four bytes reversed, zero fill
                "040B03" + "0000303900000000" + "0000000000000000" + "77"),
                fragments(new com.alvolin.blelib.protocol.bio.BleProtocolMessage()));
    }

    @Test
    public void axTraxMessageGoesOutAsOneFragment() {
        // SR, version 1, length 9 (type + 8 payload bytes) lowest byte first, type 0E, the ID
        assertEquals(List.of("535201" + "09000000" + "0E" + "3930000000000000"),
                fragments(new com.alvolin.blelib.protocol.axtrax.BleProtocolMessage()));
    }
}
