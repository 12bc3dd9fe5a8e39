package com.soltefen.mobile.cpu;

import java.util.List;

/**
 * <p>Defines a CpuProbe for taking samples for CPU usage on the device.
 */
public interface CpuProbe {

    /**
     * <p>Take a sample of the CPU usage on the device.
     *
     */
    void sample();

    /**
     * <p>True if implementation is supported.
     *
     * @return True if implementation is supported.
     */
    boolean isSupported();

    /**
     * <p>Get the samples taken so far as integer values.</p>
     *
     * <p>The values are between 0 and 100. If an error occurs, the value will be negative.</p>
     *
     * @return The samples taken so far as integers.
     */
    List<Integer> getSamples();
}
