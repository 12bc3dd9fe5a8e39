/*
 * Records gestures on a window by replacing its Window.Callback with a dynamic proxy handled by a
 * TouchTracker. The tracker captures the window's current callback and forwards every proxied call
 * to it, then feeds dispatchTouchEvent calls to onTouch. onTouch keeps per-gesture state from
 * ACTION_DOWN to ACTION_UP, where finish classifies the gesture and calls the listener. uninstall
 * restores the captured callback only while the proxy is still the window's callback.
 */
package com.soltefen.mobile;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Window;

import com.soltefen.mobile.gesture.GestureType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.touch.TouchPoint;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Watches the touches of one window by standing in for its Window.Callback (the decor view hands
 * every touch to it). The app's callback still gets every call first; each finished gesture is
 * then recognised and told to the listener, on the UI thread.
 */
class TouchTracker implements InvocationHandler {

    /**
     * first and last are the down and up points, or for a pinch the points at the second finger's
     * down and at the first finger lift.
     */
    interface Listener {
        void onGesture(Window window, GestureType gesture, TouchPoint first, TouchPoint last);
    }

    private static final Logger LOG = LogFactory.getLogger(TouchTracker.class);

    private final Window window;
    private final Window.Callback original;
    private final Window.Callback proxy;
    private final Listener listener;
    /**
     * Both are scaled to the screen density, so they are in pixels and pixels per second.
     */
    private final int touchSlop;
    private final int minSwipeVelocity;

    /**
     * Null between gestures and after ACTION_CANCEL, so a following ACTION_UP reports nothing.
     */
    private TouchPoint down;
    private long downTime;
    /**
     * Each is set at most once per gesture and cleared only at the next ACTION_DOWN.
     */
    private TouchPoint pinchStart;
    private TouchPoint pinchEnd;

    private TouchTracker(Window window, Listener listener) {
        this.window = window;
        this.listener = listener;
        // Read before install swaps in the proxy; read afterwards it would be the proxy itself and
        // forwarded calls would loop.
        original = window.getCallback();
        ViewConfiguration configuration = ViewConfiguration.get(window.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minSwipeVelocity = configuration.getScaledMinimumFlingVelocity();
        proxy = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, this);
    }

    /**
     * Starts tracking the window's touches unless they are tracked already.
     */
    static void install(Window window, Listener listener) {
        // Without the isTracked check a second install would wrap the proxy and record each touch
        // twice.
        if (window == null || window.getCallback() == null || isTracked(window)) {
            return;
        }
        window.setCallback(new TouchTracker(window, listener).proxy);
    }

    /**
     * Gives the window its own callback back.
     */
    static void uninstall(Window window) {
        if (window != null && isTracked(window)) {
            // If another wrapper has been set over the proxy, isTracked is false and nothing is
            // restored.
            TouchTracker tracker = (TouchTracker) Proxy.getInvocationHandler(window.getCallback());
            window.setCallback(tracker.original);
        }
    }

    static boolean isTracked(Window window) {
        Window.Callback callback = window.getCallback();
        return callback != null && Proxy.isProxyClass(callback.getClass())
                && Proxy.getInvocationHandler(callback) instanceof TouchTracker;
    }

    @Override
    public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
        // Only equals, hashCode and toString of Object reach the handler; answering them here
        // keeps the proxy from equalling or hashing like the callback it wraps.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxyObject == args[0];
                case "hashCode":
                    return System.identityHashCode(proxyObject);
                default:
                    return "TouchTracker(" + original + ")";
            }
        }
        Object result;
        try {
            // The app's callback runs first and its result is returned as is; its exception is
            // rethrown unwrapped, and then no touch is recorded.
            result = method.invoke(original, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if ("dispatchTouchEvent".equals(method.getName()) && args != null && args[0] instanceof MotionEvent) {
            try {
                onTouch((MotionEvent) args[0]);
            } catch (RuntimeException e) {
                LOG.log('e', "failed recording a touch", e);
            }
        }
        return result;
    }

    private void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Starting a gesture drops any pinch state left from the previous one.
            case MotionEvent.ACTION_DOWN:
                down = TouchPoint.from(event);
                downTime = event.getEventTime();
                pinchStart = null;
                pinchEnd = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the first extra finger starts a pinch; a third finger going down is
                // ignored.
                if (pinchStart == null && event.getPointerCount() >= 2) {
                    pinchStart = TouchPoint.from(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinchStart != null && pinchEnd == null) {
                    pinchEnd = TouchPoint.from(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (down != null) {
                    finish(TouchPoint.from(event), event.getEventTime());
                }
                down = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                down = null;
                break;
            default:
                break;
        }
    }

    private void finish(TouchPoint up, long upTime) {
        long duration = upTime - downTime;
        TouchPoint first = down;
        TouchPoint last = up;
        GestureType gesture;
        if (pinchStart != null && pinchEnd != null) {
            // Example: a spread of 100 px at pinchStart and 250 px at pinchEnd gives ZoomIn; an
            // equal spread gives ZoomOut.
            gesture = spread(pinchEnd) > spread(pinchStart) ? GestureType.ZoomIn : GestureType.ZoomOut;
            first = pinchStart;
            last = pinchEnd;
        } else {
            double distance = Math.hypot(up.getX() - down.getX(), up.getY() - down.getY());
            if (distance <= touchSlop) {
                // Within the touch slop the finger stayed put: held for the long-press timeout or
                // longer it is a LongPress, else a Tap.
                gesture = duration >= ViewConfiguration.getLongPressTimeout() ? GestureType.LongPress : GestureType.Tap;
            } else {
                // 300 px in 100 ms gives 3000 px/s, a Swipe if at least minSwipeVelocity; Math.max
                // avoids dividing by a 0 ms duration.
                double velocity = distance * 1000 / Math.max(duration, 1);
                gesture = velocity >= minSwipeVelocity ? GestureType.Swipe : GestureType.Scroll;
            }
        }
        listener.onGesture(window, gesture, first, last);
    }

    private static double spread(TouchPoint points) {
        // Distance between the first two points, or 0 when there are fewer than two.
        return points.size() < 2 ? 0 : Math.hypot(points.getPoint(1).x - points.getPoint(0).x, points.getPoint(1).y - points.getPoint(0).y);
    }
}
