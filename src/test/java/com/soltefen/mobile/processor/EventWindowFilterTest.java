/*
 * Tests EventWindowFilter's sliding window over a deque of TouchRecords that the test shares with
 * the filter, using a frame of 3 records and a time range of 500. Each record is appended before
 * shouldAccept is called, and isAccepted is overridden to return true, so only the window and
 * counter logic decide the outcome.
 */
package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class EventWindowFilterTest {

    /**
     * The test owns this deque and adds to it; the filter reads it and drops old entries from it.
     */
    private final Deque<EventWindowFilter.TouchRecord> records = new ArrayDeque<>();
    private final EventWindowFilter filter = new EventWindowFilter(records, 3, 500) {
        @Override
        protected boolean isAccepted() {
            return true;
        }
    };

    private boolean touchAt(long time) {
        InteractionEvent event = new InteractionEvent(EventType.EventTrigger.Touch, "tap", null);
        event.setTimestamp(time);
        records.addLast(new EventWindowFilter.TouchRecord(event));
        // The record must already be in the deque when shouldAccept runs.
        return filter.shouldAccept(event);
    }

    @Test
    public void acceptsOnlyAFullFrameWithinTheTimeRange() {
        assertFalse(touchAt(1000));
        assertFalse(touchAt(1400));
        // The three records span exactly 500 (1000 to 1500), which is the first full frame.
        assertTrue(touchAt(1500));
        assertEquals(3, filter.getAcceptCounter());
        assertTrue(filter.isFrameFull());
        // 1400 is 500 before 1900 and stays; the run goes on
        assertTrue(touchAt(1900));
        // The counter keeps rising while records stay within range, even though the frame is no
        // longer reported full.
        assertEquals(4, filter.getAcceptCounter());
        assertFalse(filter.isFrameFull());
        // only 1900 and 2400 are within 500 of 2400
        assertFalse(touchAt(2400));
        // Records at 1000, 1400 and 1500 are more than 500 before 2400, so they are removed and
        // the counter resets.
        assertEquals(2, records.size());
        assertEquals(0, filter.getAcceptCounter());
    }
}
