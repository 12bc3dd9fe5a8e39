package com.soltefen.mobile.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProcStatCpuProbeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String line) throws Exception {
        Files.write(file.toPath(), line.getBytes(StandardCharsets.US_ASCII));
    }

    private static String pidLine(int utime, int stime) {
        return "42 (app) S 1 2 3 4 5 6 7 8 9 10 " + utime + " " + stime + " 0 0 20\n";
    }

    @Test
    public void samplesProcessShareOfTotalTicks() throws Exception {
        ProcStatCpuProbe probe = new ProcStatCpuProbe("no-such-pid");
        assertFalse(probe.isSupported());
        assertNull(probe.getSamples());

        File stat = folder.newFile("stat");
        File pidStat = folder.newFile("pidstat");
        probe.procStatFile = new RandomAccessFile(stat, "r");
        probe.pidStatFile = new RandomAccessFile(pidStat, "r");
        probe.available = true;

        // user 100, nice 0, system 50, idle 800, iowait 10, irq 0, softirq 5: 965 ticks; \r\n ends the line
        write(stat, "cpu  100 0 50 800 10 0 5 0 0 0\r\ncpu0 1 2 3 4 5 6 7 0 0 0\n");
        write(pidStat, pidLine(20, 5));
        probe.sample();
        // each later reading: 200 more ticks, of them the process's 30 (15 %) after an even reading
        // and none after an odd one
        for (int i = 1; i < ProcStatCpuProbe.SAMPLE_CAPACITY; i++) {
            write(stat, "cpu  " + (100 + 150 * i) + " 0 " + (50 + 50 * i) + " 800 10 0 5 0 0 0\n");
            write(pidStat, pidLine(20 + 30 * ((i + 1) / 2), 5));
            probe.sample();
        }
        // the full ring pairs its readings from the oldest on: 1st-2nd, 3rd-4th, ...
        assertEquals(Arrays.asList(15, 15, 15, 15), probe.getSamples());
    }
}
