/*
 * Splits one serialized message into the byte fragments used by a device family.
 */
package com.alvolin.blelib.protocol;

import java.util.List;

public interface IBleProtocolFragmentsBuilder {

    List<byte[]> prepareProtocolFragments(byte[] byteBuffer);

}
