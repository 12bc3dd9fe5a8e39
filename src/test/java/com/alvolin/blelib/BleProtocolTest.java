/*
 * Unit tests for the BLE protocol helpers: reading a two-byte fragment index, and splitting a
 * message into write-sized fragments that rejoin to the original.
 */
package com.alvolin.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alvolin.blelib.protocol.axtrax.BleProtocolFragmentsBuilder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BleProtocolTest {

    @Test
    public void fragmentIndexReadsBothHeaderBytesHighFirst() {
        // Bytes 1 and 2 at offset 0 must give 0x0102, so the first byte is the high one; the
        // trailing 9 does not enter the value.
        assertEquals(0x0102, BleGattCallback.toShort(new byte[]{1, 2, 9}, 0));
    }

    @Test
    public void axTraxFragmentsCarryAMessageLongerThanOneWrite() {
        byte[] message = new byte[50];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        List<byte[]> fragments = new BleProtocolFragmentsBuilder().prepareProtocolFragments(message);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] fragment : fragments) joined.write(fragment, 0, fragment.length);
        // The 50 bytes 0..49 must come out as fragments of 20, 18 and 12 bytes.
        assertArrayEquals(new int[]{20, 18, 12}, fragments.stream().mapToInt(f -> f.length).toArray());
        assertArrayEquals(message, joined.toByteArray());
    }
}
