/*
 * Chooses a CPU probe by Android API level. Below Android O it is a ProcStatCpuProbe for the
 * current process, built once in the static block. From O on it is a probe that records nothing,
 * reports unsupported and returns null samples. Exceptions during static setup are only logged,
 * which leaves PROC_PROBE null.
 */
package com.soltefen.mobile.cpu;

import android.os.Build;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.List;

public class CpuProbeProvider {

    public static final Logger LOG = LogFactory.getLogger(CpuProbeProvider.class);

    public static CpuProbe PROC_PROBE;
    public static CpuProbe NOOP_PROBE;

    static {
        try {
            NOOP_PROBE = new CpuProbe() {
                @Override
                public void sample() {
                }

                @Override
                public boolean isSupported() {
                    return false;
                }

                @Override
                public List<Integer> getSamples() {
                    return null;
                }
            };

            // The /proc probe is created only below API O, matching the check in getProbe, so on
            // newer versions PROC_PROBE stays null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int pid = android.os.Process.myPid();
                PROC_PROBE = new ProcStatCpuProbe(Integer.toString(pid));
            }
        } catch (Exception e) {
            LOG.log('e', "Exception initializing profilers", e);
        }
    }

    public CpuProbe getProbe() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? PROC_PROBE : NOOP_PROBE;
    }
}
