/*
 * Frames a serialized BioAdmin message into 20-byte fragments, each carrying up to 16 data bytes
 * between a three-byte header and a trailing checksum.
 */
package com.alvolin.blelib.protocol.bio;

import com.alvolin.blelib.helpers.ByteStringHelper;
import com.alvolin.blelib.protocol.IBleProtocolFragmentsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleProtocolFragmentsBuilder implements IBleProtocolFragmentsBuilder {

    final int MAX_FRAGMENT_SIZE = 20;
    final int MAX_DATA_SIZE = 16;
    final byte START = 0x02;
    final byte MIDDLE = 0x03;
    final byte LAST = 0x04;

    @Override
    public List<byte[]> prepareProtocolFragments(byte[] byteBuffer) {

        List<byte[]> fragments = new ArrayList<byte[]>();
        List<byte[]> parts = ByteStringHelper.getPartitions(byteBuffer, MAX_DATA_SIZE);

        int sequentialNumber = 1;
        for (byte[] part : parts) {
            // Every fragment is 20 bytes, so a short last chunk leaves zero bytes between its data
            // and the checksum.
            byte[] fragment = new byte[MAX_FRAGMENT_SIZE];

            // The first fragment is START even when it is the only one; with two or more fragments
            // the last is LAST and the rest are MIDDLE.
            fragment[0] = (sequentialNumber == 1) ? START : ((sequentialNumber == parts.size()) ? LAST : MIDDLE);
            // The length byte is the data length plus three, e.g. 19 for a full 16-byte chunk. The
            // sequence number counts from 1.
            fragment[1] = (byte) (part.length + 3);
            fragment[2] = (byte) sequentialNumber;
            // Data starts at offset 3. The checksum then written into byte 19 sums bytes 1 to 18
            // (length, sequence number, data and zero fill) but not the marker.
            System.arraycopy(part, 0, fragment, 3, part.length);

            // calculate the checkSum
            fragment[fragment.length - 1] = ByteStringHelper.getCheckSumBio(Arrays.copyOfRange(fragment, 1, fragment.length - 1));

            fragments.add(fragment);
            sequentialNumber++;

        }

        return fragments;
    }

}
