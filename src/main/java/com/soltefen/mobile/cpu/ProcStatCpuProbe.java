/*
 * Measures this process's share of total CPU time by reading the first line of /proc/stat and
 * /proc/[pid]/stat on each sample. Both files stay open for the probe's lifetime. sample parses
 * tick counts into reused arrays, stores the pair in a fixed ring, then rewinds the files and
 * clears the line buffers. getSamples later turns each two consecutive ring slots into one
 * percentage, clamped to 0–100.
 */
package com.soltefen.mobile.cpu;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * <p>An implementation of the CpuProbe interface that uses the /proc/[pid]/stat file.</p>
 */
public class ProcStatCpuProbe implements CpuProbe {

    /**
     * Indexes into procStatValues after parseStatFields splits on single spaces; the "cpu" label
     * and the empty gap of the double space after it fill slots 0 and 1, so user time lands at 2.
     */
    public static final int IDLE_INDEX = 5;
    public static final int USER_INDEX = 2; // The amount of time spent in user mode. Includes guests.
    public static final int NICE_INDEX = 3; // The amount of time spent in low priority processes. Includes guests.
    public static final int SYSTEM_INDEX = 4; // The amount of time spent in system mode.
    public static final int IOWAIT_INDEX = 6;
    public static final int IRQ_INDEX = 7;
    public static final int SOFTIRQ_INDEX = 8;

    /**
     * Positions of utime and stime in /proc/[pid]/stat when counted from zero.
     */
    public static final int UTIME_INDEX = 13;
    public static final int STIME_INDEX = 14;

    /**
     * The ring holds 8 raw readings, which getSamples turns into at most 4 percentages.
     */
    public static final int SAMPLE_CAPACITY = 8;
    public static final int FIELD_COUNT = 18;

    public static final Logger LOG = LogFactory.getLogger(ProcStatCpuProbe.class);

    /*
     * holds raw tick samples; percentages are computed while iterating
     */
    public SampleRing samples = new SampleRing(SAMPLE_CAPACITY);

    /**
     * Set only when both files opened; getSamples and isSupported depend on it.
     */
    public boolean available;
    public RandomAccessFile procStatFile = null;
    public RandomAccessFile pidStatFile = null;
    public StringBuilder procStatLine = new StringBuilder(80);
    public StringBuilder pidStatLine = new StringBuilder(80);
    /**
     * Reused on every sample, so a field missing from a shorter line keeps its value from the
     * previous read.
     */
    public long[] procStatValues = new long[FIELD_COUNT];
    public long[] pidStatValues = new long[FIELD_COUNT];

    /**
     * If the pid file cannot be opened, the already opened /proc/stat is closed and available
     * stays false.
     */
    public ProcStatCpuProbe(String pid) {
        try {
            procStatFile = new RandomAccessFile("/proc/stat", "r");
            pidStatFile = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            available = true;
        } catch (FileNotFoundException e) {
            LOG.log('e', e.getMessage(), e);
            try {
                if (procStatFile != null) procStatFile.close();
            } catch (IOException closeError) {
                LOG.log('e', closeError.getMessage(), closeError);
            }
        }
    }

    /**
     * Returns user plus system ticks of this process, or -1 when the file yields no line.
     */
    public final long readPidCpuTime(RandomAccessFile pidStat) throws IOException {
        if (readLine(pidStat, pidStatLine)) {
            parseStatFields(pidStatLine, pidStatValues);
            return pidStatValues[UTIME_INDEX] + pidStatValues[STIME_INDEX];
        }
        return -1L;
    }

    /**
     * <p>Take a sample of the CPU usage on the device.
     * <p>This method samples the CPU usage according to:
     * <ul>
     * <li>/proc/[pid]/stat</li>
     * <li>/proc/stat</li>
     * </ul>
     */
    @Override
    public void sample() {
        // Both totals are read before add, so a thrown read error skips the whole reading rather
        // than storing half of it.
        try {
            long statTotal = readTotalCpuTime(procStatFile);
            long statPid = readPidCpuTime(pidStatFile);
            samples.add(statTotal, statPid);
        } catch (Throwable t) {
            LOG.log('e', t.getMessage(), t);
        } finally {
            // Rewinding and clearing the builders is required because readLine appends to the
            // builder and continues from the file pointer; without it the next sample would read
            // the second line onto the old text.
            try {
                procStatFile.seek(0);
                pidStatFile.seek(0);
                procStatLine.setLength(0);
                pidStatLine.setLength(0);
            } catch (IOException e) {
                LOG.log('e', e.getMessage(), e);
            }
        }
    }

    /**
     * Sums idle with user, nice, system, iowait, irq and softirq as the total; e.g. fields 10, 2,
     * 3, 50, 1, 0, 4 give 70. Returns -1 on no line.
     */
    public final long readTotalCpuTime(RandomAccessFile procStat) throws IOException {
        if (readLine(procStat, procStatLine)) {
            parseStatFields(procStatLine, procStatValues);
            long idle = procStatValues[IDLE_INDEX];
            long nonIdle = procStatValues[USER_INDEX] + procStatValues[NICE_INDEX] + procStatValues[SYSTEM_INDEX] + procStatValues[IOWAIT_INDEX]
                    + procStatValues[IRQ_INDEX] + procStatValues[SOFTIRQ_INDEX];
            return idle + nonIdle;
        }
        return -1L;
    }

    /**
     * Reads one byte at a time into sb until a line end. A lone CR followed by another character
     * seeks back to just after the CR, leaving that character unread; two CRs in a row return
     * after the first. At end of file it returns true only if some text was read.
     */
    public final boolean readLine(RandomAccessFile file, StringBuilder sb) throws IOException {
        int b;
        long position = 0;
        boolean crAlreadyEncountered = false;
        while ((b = file.read()) != -1) {
            if (b == '\n') {
                return true;
            } else if (b == '\r') {
                // If CR was already encountered, set the position back to just after the previous CR and return
                if (crAlreadyEncountered) {
                    file.seek(position);
                    return true;
                }

                // Store the position right after the '\r'
                position = file.getFilePointer();
                crAlreadyEncountered = true;
            } else {
                // Restore the position right after the CR so the current character stays readable
                if (crAlreadyEncountered) {
                    file.seek(position);

                    // end of line reached
                    return true;
                }

                sb.append((char) b);
            }
        }

        return sb.length() != 0;
    }

    /**
     * Accumulates decimal digits and stores the value at each space; other characters are skipped
     * without resetting the number. Example: "cpu  10 2 " gives fields 0, 0, 10, 2. A trailing
     * value with no space after it is not stored, and parsing stops after 18 fields.
     */
    public final void parseStatFields(StringBuilder stat, long[] fields) {
        long r = 0;
        int fieldIdx = 0;
        for (int i = 0; i < stat.length(); i++) {
            char c = stat.charAt(i);
            if (Character.isDigit(c)) {
                r = (r * 10) + Character.getNumericValue(c);
            } else if (c == ' ') {
                fields[fieldIdx] = r;
                if (++fieldIdx >= FIELD_COUNT) {
                    break;
                }
                r = 0;
            }
        }
    }

    @Override
    public boolean isSupported() {
        return available;
    }

    @Override
    public List<Integer> getSamples() {
        // Null rather than an empty list tells callers the files could not be opened.
        if (!available) {
            return null;
        }

        ArrayList<Integer> s = new ArrayList<Integer>();
        for (Integer cpu : samples) {
            s.add(cpu);
        }
        return s;
    }

    /**
     * Fixed-size ring of paired total and process tick readings; head is the next slot to write
     * and wraps to 0 at capacity. Unwritten slots read as 0.
     */
    public static class SampleRing implements Iterable<Integer> {
        public int head;
        public int capacity;
        public AtomicLongArray totalTicks;
        public AtomicLongArray pidTicks;

        public SampleRing(int capacity) {
            this.capacity = capacity;
            totalTicks = new AtomicLongArray(this.capacity);
            pidTicks = new AtomicLongArray(this.capacity);
            head = 0;
        }

        public void add(long total, long pid) {
            totalTicks.set(head, total);
            pidTicks.set(head, pid);
            if (++head >= capacity) {
                head = 0;
            }
        }

        @Override
        public Iterator<Integer> iterator() {
            return new SampleIterator();
        }

        /**
         * Walks the ring from head and consumes two slots per next, so a capacity of 8 yields 4
         * values. Each value compares the first slot of a pair with the second, not each slot with
         * its neighbour.
         */
        public class SampleIterator implements Iterator<Integer> {

            public int size;
            public int index;
            public int visited = 0;

            public SampleIterator() {
                // head is the next slot to write, so once the ring is full it holds the oldest
                // reading.
                index = SampleRing.this.head;
                size = SampleRing.this.capacity;
                if (index >= size) {
                    index = 0;
                }
            }

            public final void advance() {
                if (++index >= size) {
                    index = 0;
                }
            }

            @Override
            public Integer next() {
                long totalBegin = totalTicks.get(index);
                long pidBegin = pidTicks.get(index);
                advance();
                long totalEnd = totalTicks.get(index);
                long pidEnd = pidTicks.get(index);

                // Process tick delta over total tick delta, times 100; e.g. process 30→45 and
                // total 1000→1100 gives 15. A zero total delta gives 0.
                int percent = (int) ((totalEnd - totalBegin) == 0 ? 0 : ((float) (pidEnd - pidBegin) / (float) (totalEnd - totalBegin)) * 100);

                advance();
                visited += 2;
                // Negative results, such as a pair that wraps from the newest to the oldest
                // reading, become 0; results above 100 become 100.
                return percent < 0 ? 0 : (percent > 100 ? 100 : percent);
            }

            @Override
            public boolean hasNext() {
                return visited < size;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        }
    }
}
