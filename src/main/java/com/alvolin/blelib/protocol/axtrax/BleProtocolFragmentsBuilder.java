/*
 * Splits a serialized AxTrax message into a first fragment of up to 20 bytes followed by fragments
 * of up to 18 bytes, adding no header or checksum to any fragment.
 */
package com.alvolin.blelib.protocol.axtrax;

import com.alvolin.blelib.protocol.IBleProtocolFragmentsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleProtocolFragmentsBuilder implements IBleProtocolFragmentsBuilder {

    final int MAX_FIRST_FRAGMENT_SIZE = 20;
    final int MAX_EXTRA_FRAGMENT_SIZE = 18;

    @Override
    public List<byte[]> prepareProtocolFragments(byte[] byteBuffer) {
        List<byte[]> fragments = new ArrayList<byte[]>();

        if (byteBuffer.length <= MAX_FIRST_FRAGMENT_SIZE) {
            // A buffer of 20 bytes or fewer becomes a single copied fragment, and an empty buffer
            // gives one empty fragment. Arrays.asList makes this list fixed-size, unlike the
            // ArrayList returned for longer buffers.
            return Arrays.asList(Arrays.copyOfRange(byteBuffer, 0, byteBuffer.length));

        } else {

            fragments.add(Arrays.copyOfRange(byteBuffer, 0, MAX_FIRST_FRAGMENT_SIZE));
            // The rest follows in fragments of up to 18 bytes, e.g. 50 bytes give 20, 18 and 12.
            for (int start = MAX_FIRST_FRAGMENT_SIZE; start < byteBuffer.length; start += MAX_EXTRA_FRAGMENT_SIZE)
                fragments.add(Arrays.copyOfRange(byteBuffer, start, Math.min(start + MAX_EXTRA_FRAGMENT_SIZE, byteBuffer.length)));

        }

        return fragments;
    }
}
