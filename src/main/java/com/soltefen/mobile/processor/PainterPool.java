package com.soltefen.mobile.processor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.utils.Action;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the one painter snapshots are drawn with. A painter is out from acquire until its
 * release; acquiring it meanwhile fails. recycle drops it, so the next acquire makes a new one.
 */
public class PainterPool {

    private Painter painter;

    /**
     * A painter for a screen of width x height, drawing at 1/scale of that size.
     *
     * @param maskColor colour (ARGB) mask rects are filled with
     * @param asterisks whether the text of views set by setMaskedViews is drawn as asterisks
     * @throws IllegalStateException while the painter is out
     */
    public synchronized Painter acquire(int width, int height, int maskColor, int scale, boolean asterisks) {
        if (painter != null && painter.inUse) {
            throw new IllegalStateException("painter is already in use");
        }
        int s = Math.max(1, scale);
        if (painter == null || painter.width != width || painter.height != height || painter.scale != s) {
            painter = new Painter(this, width, height, s);
        }
        painter.start(maskColor, asterisks);
        return painter;
    }

    public synchronized void recycle() {
        painter = null;
    }

    synchronized void release(Painter p) {
        p.inUse = false;
    }

    /**
     * Draws windows into one bitmap, at their place on screen and at 1/scale of their size, and
     * fills mask rects over them. Views are drawn on the UI thread; masks may be filled later on
     * another thread.
     */
    public static class Painter implements ScreenCapture.Painter {

        private final PainterPool pool;
        final int width;
        final int height;
        final int scale;
        private final Bitmap bitmap;
        private final Canvas canvas;
        private int maskColor;
        volatile boolean inUse;
        private boolean asterisks;
        private Map<Integer, VisibilityFlags> maskedViews = Collections.emptyMap();
        private Map<Integer, VisibilityFlags> unmaskedViews = Collections.emptyMap();
        /**
         * Pixels of unmasked views, saved when drawn and put back over the mask fills.
         */
        private final List<Object[]> unmaskedPixels = new ArrayList<>();
        private long startTime;
        private int drawnViews;
        private int filledRects;
        private int pixelCopies;

        Painter(PainterPool pool, int width, int height, int scale) {
            this.pool = pool;
            this.width = width;
            this.height = height;
            this.scale = scale;
            bitmap = Bitmap.createBitmap(Math.max(1, width / scale), Math.max(1, height / scale), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.scale(1f / scale, 1f / scale);
        }

        synchronized void start(int maskColor, boolean drawAsterisks) {
            inUse = true;
            bitmap.eraseColor(Color.TRANSPARENT);
            this.maskColor = maskColor;
            asterisks = drawAsterisks;
            maskedViews = Collections.emptyMap();
            unmaskedViews = Collections.emptyMap();
            unmaskedPixels.clear();
            startTime = System.currentTimeMillis();
            drawnViews = 0;
            filledRects = 0;
            pixelCopies = 0;
        }

        /**
         * Views (keyed by the hash of their identifier) whose text is drawn as asterisks.
         */
        public synchronized void setMaskedViews(Map<Integer, VisibilityFlags> views) {
            maskedViews = views != null ? views : Collections.<Integer, VisibilityFlags>emptyMap();
        }

        /**
         * Views (keyed by the hash of their identifier) that stay visible over mask fills.
         */
        public synchronized void setUnmaskedViews(Map<Integer, VisibilityFlags> views) {
            unmaskedViews = views != null ? views : Collections.<Integer, VisibilityFlags>emptyMap();
        }

        /**
         * Draws a full-screen window's decor view at its place on screen.
         */
        public void drawWindow(View decorView) {
            drawAt(locationOf(decorView), decorView);
        }

        /**
         * Draws a floating window (dialog) at its place on screen.
         */
        public void drawFloating(View decorView) {
            drawAt(locationOf(decorView), decorView);
        }

        /**
         * Darkens everything drawn so far, as a dialog's dim does.
         */
        public synchronized void setDimAmount(float dimAmount) {
            int alpha = Math.round(Math.max(0f, Math.min(1f, dimAmount)) * 255);
            if (alpha > 0) {
                canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            }
        }

        /**
         * Draws the view with its top-left corner at the given screen point.
         */
        public synchronized void drawAt(Point point, View view) {
            if (view == null) {
                return;
            }
            canvas.save();
            canvas.translate(point.x, point.y);
            view.draw(canvas);
            canvas.restore();
            drawnViews++;
            if ((asterisks && !maskedViews.isEmpty()) || !unmaskedViews.isEmpty()) {
                applyViewRules(view, point.x - locationOf(view).x, point.y - locationOf(view).y);
            }
        }

        /**
         * Walks what was just drawn: text of masked views becomes asterisks, pixels of unmasked
         * views are saved. dx/dy move screen positions to where the view was drawn.
         */
        private void applyViewRules(View view, int dx, int dy) {
            String id = MaskCollector.identifierOf(view);
            if (id != null) {
                int key = ViewUtils.hashCode(id.toCharArray());
                Point at = locationOf(view);
                at.offset(dx, dy);
                if (asterisks && view instanceof TextView && maskedViews.containsKey(key)) {
                    drawAsterisks((TextView) view, at);
                }
                if (unmaskedViews.containsKey(key)) {
                    savePixels(new Rect(at.x, at.y, at.x + view.getWidth(), at.y + view.getHeight()));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        applyViewRules(child, dx, dy);
                    }
                }
            }
        }

        private void drawAsterisks(TextView view, Point at) {
            canvas.save();
            canvas.translate(at.x, at.y);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            Drawable background = view.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            CharSequence text = view.getText();
            int length = text == null ? 0 : text.length();
            StringBuilder stars = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                stars.append('*');
            }
            Paint paint = new Paint(view.getPaint());
            paint.setColor(view.getCurrentTextColor());
            canvas.drawText(stars.toString(), view.getCompoundPaddingLeft(), Math.max(view.getBaseline(), view.getCompoundPaddingTop() + paint.getTextSize()), paint);
            canvas.restore();
        }

        private void savePixels(Rect screenRect) {
            Rect r = toBitmap(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom);
            if (r != null) {
                int[] pixels = new int[r.width() * r.height()];
                bitmap.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
                unmaskedPixels.add(new Object[]{pixels, r});
            }
        }

        /**
         * The bitmap area of a screen-pixel rect, clipped to the bitmap; null when nothing is left.
         */
        private Rect toBitmap(float left, float top, float right, float bottom) {
            Rect r = new Rect((int) Math.floor(left / scale), (int) Math.floor(top / scale), (int) Math.ceil(right / scale), (int) Math.ceil(bottom / scale));
            return r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && !r.isEmpty() ? r : null;
        }

        /**
         * Fills the rects (screen pixels) with the mask colour, pixels replaced rather than painted
         * over; null rects are skipped. With an
         * asynchronous (Flutter) element, whose surface was copied over the whole bitmap, the
         * rects are in that element's frame of asyncW x asyncH and are stretched likewise.
         */
        public synchronized void maskRects(Collection<Rect> rects, boolean containsAsync, int asyncH, int asyncW) {
            if (rects == null) {
                return;
            }
            float sx = containsAsync && asyncW > 0 ? (float) width / asyncW : 1f;
            float sy = containsAsync && asyncH > 0 ? (float) height / asyncH : 1f;
            for (Rect rect : rects) {
                if (rect != null) {
                    Rect r = toBitmap(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
                    if (r != null) {
                        int[] fill = new int[r.width() * r.height()];
                        Arrays.fill(fill, maskColor);
                        bitmap.setPixels(fill, 0, r.width(), r.left, r.top, r.width(), r.height());
                    }
                    filledRects++;
                }
            }
            restoreUnmasked();
        }

        public void addMaskedRects(List<Rect> rects) {
            maskRects(rects, false, 0, 0);
        }

        private void restoreUnmasked() {
            for (Object[] saved : unmaskedPixels) {
                Rect r = (Rect) saved[1];
                bitmap.setPixels((int[]) saved[0], 0, r.width(), r.left, r.top, r.width(), r.height());
            }
        }

        @Override
        public synchronized void requestBitmap(Action<Bitmap, Void> action) {
            pixelCopies++;
            action.apply(bitmap);
        }

        /**
         * A copy of the drawn and masked image, moved by the translation (snapshot pixels).
         */
        public synchronized Bitmap drawBitmap(Point translation) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int tx = translation != null ? translation.x : 0;
            int ty = translation != null ? translation.y : 0;
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Rect target = new Rect(tx, ty, tx + w, ty + h);
            if (target.intersect(0, 0, w, h) && !target.isEmpty()) {
                int[] pixels = new int[target.width() * target.height()];
                bitmap.getPixels(pixels, 0, target.width(), target.left - tx, target.top - ty, target.width(), target.height());
                result.setPixels(pixels, 0, target.width(), target.left, target.top, target.width(), target.height());
            }
            return result;
        }

        public synchronized Map<String, Object> getMetrics() {
            Map<String, Object> metrics = new LinkedHashMap<>();
            metrics.put("width", bitmap.getWidth());
            metrics.put("height", bitmap.getHeight());
            metrics.put("scale", scale);
            metrics.put("drawnViews", drawnViews);
            metrics.put("maskedRects", filledRects);
            metrics.put("pixelCopies", pixelCopies);
            metrics.put("timeMs", System.currentTimeMillis() - startTime);
            return metrics;
        }

        /**
         * Gives the painter back to its pool.
         */
        public void release() {
            pool.release(this);
        }

        private static Point locationOf(View view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return new Point(location[0], location[1]);
        }
    }
}
