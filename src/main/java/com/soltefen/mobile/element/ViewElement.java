package com.soltefen.mobile.element;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.common.ViewCallback;
import com.soltefen.mobile.event.SnapshotState;
import com.soltefen.mobile.processor.PainterPool;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.ui.ElementTypes;

import java.util.List;

/**
 * One window on screen (activity, dialog, popup, Flutter or Compose window) as the snapshot draws
 * it. Implementations hold their window weakly.
 */
public interface ViewElement {

    ElementTypes.Type getType();

    /**
     * Draws the window into the painter on the calling (UI) thread.
     */
    void draw(PainterPool.Painter painter, WindowFinder windowFinder);

    /**
     * Draws the window, possibly asynchronously, and reports through the callback when done.
     */
    void draw(PainterPool.Painter painter, WindowFinder windowFinder, SnapshotState state, ViewCallback<View> callback);

    /**
     * The views of this window to search for masks, or null.
     */
    List<View> getViews(SnapshotState state);

    boolean isRelatedTo(ViewElement element);

    /**
     * "Activity", "FlutterActivity", "ComposeActivity", "Dialog", "Popup View" or "NULLABLE".
     */
    String getName();

    Activity getActivity();

    boolean isAttached();

    boolean hasEmbeddedView();

    boolean isFloating();

    View getDecorView();

    boolean isFlutter();

    View getFocusedView();

    Object getSource();

    Rect getVisibleBounds();

    boolean isVisible();
}
