/*
 * Decides whether to accept a touch event from a sliding window of recent touch records.
 * shouldAccept first drops records older than the time range, measured against the newest record.
 * Once at least frameSize records remain, it hands the decision to the subclass's isAccepted and
 * tracks how long the current run of accepts has lasted. The deque comes from the caller and is
 * exposed to subclasses. This class only removes records from it, so other code must add them.
 * TouchRecord keeps an event's timestamp and location and holds its view weakly.
 */
package com.soltefen.mobile.processor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public abstract class EventWindowFilter implements TouchFilter.TouchFilterListener {

    /**
     * Logs under the TouchFilter class rather than under this class.
     */
    private static final Logger LOG = LogFactory.getLogger(TouchFilter.class);

    protected final Deque<TouchRecord> events;
    private final int frameSize;
    private final int timeRange;
    /**
     * Length of the current run of accepted calls. It becomes frameSize on the first accept and
     * grows by one per further accept. It goes back to 0 on a reject or whenever the window holds
     * fewer than frameSize records.
     */
    private int acceptCounter;

    public EventWindowFilter(Deque<TouchRecord> events, int frameSize, int timeRange) {
        this.events = events;
        this.frameSize = frameSize;
        this.timeRange = timeRange;
        acceptCounter = 0;
    }

    public int getAcceptCounter() {
        return acceptCounter;
    }

    @Override
    public boolean shouldAccept(InteractionEvent interactionEvent) {
        removeInvalidEvents();
        boolean isAccepted = false;
        // With fewer than frameSize records the subclass is not consulted, and the call rejects.
        if (events.size() >= frameSize) {
            isAccepted = isAccepted();
            if (isAccepted) {
                // The first accept after a reset counts the whole frame at once. For example, with
                // frameSize 3, successive accepts give 3, 4, 5, and one reject returns the counter
                // to 0.
                acceptCounter = acceptCounter == 0 ? frameSize : ++acceptCounter;
            } else {
                acceptCounter = 0;
            }
            LOG.log('d', "isAccepted = %b, acceptCounter = %d", isAccepted, acceptCounter);
        } else {
            acceptCounter = 0;
        }
        return isAccepted;
    }

    protected abstract boolean isAccepted();

    protected Deque<TouchRecord> getEvents() {
        return events;
    }

    protected final int getFrameSize() {
        return frameSize;
    }

    protected final long getTimeRange() {
        return timeRange;
    }

    /**
     * True only on the first accept of a run. With frameSize 3 it is true when the counter is 3
     * and false at 4 and later.
     */
    protected boolean isFrameFull() {
        return acceptCounter == getFrameSize();
    }

    protected void removeInvalidEvents() {
        if (!events.isEmpty()) {
            // Ages are measured from the last record's timestamp, not from the current time. With
            // timeRange 500 and latest 1000, a record at 400 (age 600) is removed, while one at
            // 500 (age exactly 500) is kept.
            final long latest = events.getLast().timestamp;
            final Iterator<TouchRecord> iterator = events.iterator();
            while (iterator.hasNext()) {
                final long viewDuration = latest - iterator.next().getTimestamp();
                if (getTimeRange() < viewDuration) {
                    LOG.log('d', "removeInvalidEvents - view duration = %d", viewDuration);
                    iterator.remove();
                }
            }
        }
    }

    public static class TouchRecord {
        /**
         * A weak reference, so a record does not keep its view alive; getView and getViewBounds
         * return null once the view is collected.
         */
        private final WeakReference<View> viewRef;
        private final Point location;
        private final long timestamp;

        public TouchRecord(InteractionEvent interactionEvent) {
            timestamp = interactionEvent.getTimestamp();
            location = interactionEvent.getLocation();
            viewRef = new WeakReference<>(interactionEvent.getView());
        }

        public Point getLocation() {
            return location;
        }

        public Rect getViewBounds() {
            final View view = viewRef.get();
            // getLeft/getTop/getRight/getBottom are relative to the view's parent, so these bounds
            // are in parent coordinates, not screen coordinates.
            return view != null ? new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()) : null;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public View getView() {
            return viewRef.get();
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "[timeStamp : %d; location : %s; weakView : %s]", timestamp, location, ViewUtils.toString(viewRef.get()));
        }
    }

    @Override
    public String toString() {
        return String.format("events=%s ,frame=%d ,timeRange=%d ,acceptCounter=%d", events, frameSize, timeRange, acceptCounter);
    }
}
