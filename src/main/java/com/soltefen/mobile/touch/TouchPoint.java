package com.soltefen.mobile.touch;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One moment of a touch: the location of every pointer (index 0 first) in the touched window's
 * frame, and optionally the raw screen position of the first pointer. The Points are shared and
 * mutable, so processors can shift them in place.
 */
public class TouchPoint {

    private final List<Point> points;
    private final boolean hasRawPosition;
    private final float rawX;
    private final float rawY;

    public TouchPoint(Point... points) {
        this(points == null ? Collections.<Point>emptyList() : Arrays.asList(points), false, 0, 0);
    }

    public TouchPoint(List<Point> points, float rawX, float rawY) {
        this(points, true, rawX, rawY);
    }

    private TouchPoint(List<Point> points, boolean hasRawPosition, float rawX, float rawY) {
        this.points = new ArrayList<>(points);
        this.hasRawPosition = hasRawPosition;
        this.rawX = rawX;
        this.rawY = rawY;
    }

    /**
     * The pointers of a motion event, with the raw position of its first pointer.
     */
    public static TouchPoint from(MotionEvent event) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            points.add(new Point(Math.round(event.getX(i)), Math.round(event.getY(i))));
        }
        return new TouchPoint(points, event.getRawX(), event.getRawY());
    }

    public int size() {
        return points.size();
    }

    /**
     * The pointer's location itself (not a copy).
     */
    public Point getPoint(int index) {
        return points.get(index);
    }

    /**
     * The first pointer's location itself, or null when there is none.
     */
    public Point getFirstLocation() {
        return points.isEmpty() ? null : points.get(0);
    }

    public float getX() {
        Point first = getFirstLocation();
        return first == null ? 0 : first.x;
    }

    public float getY() {
        Point first = getFirstLocation();
        return first == null ? 0 : first.y;
    }

    public boolean hasRawPosition() {
        return hasRawPosition;
    }

    public float getRawX() {
        return hasRawPosition ? rawX : getX();
    }

    public float getRawY() {
        return hasRawPosition ? rawY : getY();
    }

    @Override
    public String toString() {
        return "TouchPoint" + points + (hasRawPosition ? " raw(" + rawX + ", " + rawY + ")" : "");
    }
}
