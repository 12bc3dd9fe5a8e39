package com.soltefen.mobile.stats;

import com.soltefen.mobile.collections.BoundedList;
import com.soltefen.mobile.cpu.CpuProbe;
import com.soltefen.mobile.cpu.CpuProbeProvider;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what an event reports under "statsData": the CPU samples of the probe that
 * CpuProbeProvider hands out, and the errors the window drawing reported since the last event.
 */
public class WindowFinder {

    private static final Logger LOG = LogFactory.getLogger(WindowFinder.class);
    public static final int MAX_ERRORS = 20;

    private final CpuProbe probe;
    private final List<String> errors = new BoundedList<>(MAX_ERRORS, String.class);

    public WindowFinder() {
        probe = new CpuProbeProvider().getProbe();
    }

    /**
     * Takes a CPU sample and returns {"cpuSupported", "cpuSamples" (when supported), "errors"
     * (when any were reported)}. The reported errors are handed out once.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        boolean supported = probe != null && probe.isSupported();
        stats.put("cpuSupported", supported);
        if (supported) {
            probe.sample();
            List<Integer> samples = probe.getSamples();
            stats.put("cpuSamples", samples == null ? new ArrayList<Integer>() : new ArrayList<>(samples));
        }
        synchronized (errors) {
            if (!errors.isEmpty()) {
                stats.put("errors", new ArrayList<>(errors));
                errors.clear();
            }
        }
        return stats;
    }

    /**
     * Keeps the error (the latest MAX_ERRORS) for the next stats and logs it.
     */
    public void reportError(String tag, String message) {
        LOG.log('e', "%s: %s", tag, message);
        synchronized (errors) {
            errors.add(tag + ": " + message);
        }
    }
}
