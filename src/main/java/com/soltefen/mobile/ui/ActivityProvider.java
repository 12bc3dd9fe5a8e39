package com.soltefen.mobile.ui;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.app.WindowInfo;
import com.soltefen.mobile.element.ViewElement;

import java.util.List;

/**
 * The app's current activity and the windows shown over it, as the recorder sees them. Registered
 * as services 1 and 2.
 */
public interface ActivityProvider {

    static ActivityProvider getInstance() {
        return ActivityTracker.getInstance();
    }

    /**
     * The activity in the foreground (the last one resumed), or null.
     */
    Activity getCurrentActivity();

    /**
     * One element per window of the current activity, bottom to top: the activity's window first,
     * then its dialogs and popups.
     */
    List<ViewElement> getViewElements();

    /**
     * The current activity's decor view, or null.
     */
    View getRootView();

    boolean isInBackground();

    /**
     * True while the current activity is not yet resumed and laid out.
     */
    boolean isLoading();

    /**
     * A description of the windows on screen, for logs.
     */
    Object getScreenHierarchy();

    /**
     * The kind of the top window.
     */
    WindowInfo.WindowType getWindowType();
}
