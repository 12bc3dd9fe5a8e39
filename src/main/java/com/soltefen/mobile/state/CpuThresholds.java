package com.soltefen.mobile.state;

/**
 * Limits above which the recorder's own work is logged as too costly.
 */
public class CpuThresholds {

    private final long processingTimeThreshold;

    /**
     * @param processingTimeThreshold ms a snapshot may take on the UI thread before it is logged
     */
    public CpuThresholds(long processingTimeThreshold) {
        this.processingTimeThreshold = processingTimeThreshold;
    }

    public long getProcessingTimeThreshold() {
        return processingTimeThreshold;
    }
}
