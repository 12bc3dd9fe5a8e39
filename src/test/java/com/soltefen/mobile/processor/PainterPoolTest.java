package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.view.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PainterPoolTest {

    private static final int MASK = 0xFF000000;

    @Test
    public void anUnmaskedViewStaysClearUnderAMaskAndABusyPainterIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView kept = new TextView(activity);
        kept.setId(android.R.id.text1);
        layout.addView(kept, new LinearLayout.LayoutParams(100, 100));
        layout.addView(new TextView(activity), new LinearLayout.LayoutParams(100, 100));
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        PainterPool pool = new PainterPool();
        int width = layout.getRootView().getWidth();
        int height = layout.getRootView().getHeight();
        PainterPool.Painter painter = pool.acquire(width, height, MASK, 2, false);
        try {
            pool.acquire(width, height, MASK, 2, false);
            fail("painter handed out twice");
        } catch (IllegalStateException expected) {
        }
        painter.setUnmaskedViews(Collections.singletonMap(ViewUtils.hashCode("text1".toCharArray()), (VisibilityFlags) null));
        painter.drawWindow(layout.getRootView());
        Rect whole = new Rect(0, 0, width, height);
        painter.maskRects(Collections.singletonList(whole), false, 0, 0);
        Bitmap image = painter.drawBitmap(new Point());
        painter.release();

        Rect keptRect = ViewUtils.getVisibleBounds(kept);
        // Drawn at half size.
        assertEquals(width / 2, image.getWidth());
        assertNotEquals(MASK, image.getPixel(keptRect.centerX() / 2, keptRect.centerY() / 2));
        assertEquals(MASK, image.getPixel((keptRect.right + 50) / 2, keptRect.centerY() / 2));
        pool.acquire(width, height, MASK, 2, false);
    }
}
