package com.soltefen.mobile.snapshot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The session's snapshot settings as they are reported with each event: the scale factor
 * snapshots are drawn at and the size of the view they render. Events may carry their own values,
 * which update the shared ones.
 */
public class SnapshotSettings {

    public static final String SCALE_FACTOR = "scaleFactor";
    public static final String RENDER_WIDTH = "renderWidth";
    public static final String RENDER_HEIGHT = "renderHeight";

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param scaleFactor snapshots are drawn at 1/scaleFactor of the screen size; at least 1
     */
    public SnapshotSettings(int scaleFactor) {
        values.put(SCALE_FACTOR, Math.max(1, scaleFactor));
    }

    public synchronized int getScaleFactor() {
        return (Integer) values.get(SCALE_FACTOR);
    }

    public synchronized void setRenderSize(int width, int height) {
        values.put(RENDER_WIDTH, width);
        values.put(RENDER_HEIGHT, height);
    }

    /**
     * Takes over the values an event carries; the scale factor stays the session's.
     */
    public synchronized void update(Map<String, Object> info) {
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            if (!SCALE_FACTOR.equals(entry.getKey()) && entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A copy of the current values.
     */
    public synchronized Map<String, Object> build() {
        return new LinkedHashMap<>(values);
    }
}
