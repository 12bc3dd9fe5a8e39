/*
 * Estimates the calling thread's CPU use as thread CPU time over wall-clock time since the
 * previous sample, starting from the values taken at construction. Each result goes into a list
 * capped at MAX_SAMPLES, and getSamples returns a copy of it.
 */
package com.soltefen.mobile.cpu;

import android.os.Debug;

import com.soltefen.mobile.collections.BoundedList;

import java.util.ArrayList;
import java.util.List;

public class ThreadCpuProbe implements CpuProbe {

    public static final int MAX_SAMPLES = 4;
    public final List<Integer> samples;

    public long cpuTime;
    public long sysTime;

    public ThreadCpuProbe() {
        samples = new BoundedList<Integer>(MAX_SAMPLES, Integer.class);
        cpuTime = Debug.threadCpuTimeNanos();
        sysTime = System.currentTimeMillis();
    }

    @Override
    public void sample() {
        long newCpu = Debug.threadCpuTimeNanos();
        long newSys = System.currentTimeMillis();

        // Nanoseconds become milliseconds and are divided by elapsed wall milliseconds; e.g.
        // 50,000,000 ns over 100 ms gives 50.
        double cpu = ((double)(newCpu - cpuTime) / 1000000) / (newSys - sysTime) * 100;

        // A negative ratio, or NaN when no time and no CPU time elapsed, is stored as -1.
        int sample = (int) (cpu >= 0 ? cpu : -1);
        samples.add(sample);

        cpuTime = newCpu;
        sysTime = newSys;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public List<Integer> getSamples() {
        return new ArrayList<Integer>(samples);
    }
}
