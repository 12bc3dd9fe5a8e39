package com.soltefen.mobile.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.soltefen.mobile.app.WindowInfo;
import com.soltefen.mobile.element.ViewElement;
import com.soltefen.mobile.events.ElementRequest;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ActivityProvider of the process: follows the activities through the Application's life
 * cycle callbacks and turns the current activity's windows into view elements with the
 * ElementFactory.
 */
public class ActivityTracker implements ActivityProvider, Application.ActivityLifecycleCallbacks {

    /**
     * Told when an activity comes to the foreground.
     */
    public interface Listener {
        void onActivityResumed(Activity activity);
    }

    private static final Logger LOG = LogFactory.getLogger(ActivityTracker.class);
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private static final int MAX_CONTEXT_DEPTH = 10;

    private volatile WeakReference<Activity> current = new WeakReference<>(null);
    private volatile boolean resumed;
    private volatile int startedCount;
    private Application application;
    private volatile ElementFactory elementFactory;
    private volatile Listener listener;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Follows the application's activities (registered once per Application); an activity already
     * shown when the recorder starts is taken as the current one.
     */
    public synchronized void attach(Application app, Activity shown) {
        if (app != null && app != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
            application = app;
            app.registerActivityLifecycleCallbacks(this);
            current = new WeakReference<>(null);
            startedCount = 0;
            resumed = false;
        }
        if (shown != null && current.get() == null && !shown.isFinishing()) {
            current = new WeakReference<>(shown);
            resumed = true;
            startedCount = Math.max(startedCount, 1);
        }
    }

    public void setElementFactory(ElementFactory factory) {
        elementFactory = factory;
    }

    public void setListener(Listener aListener) {
        listener = aListener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        resumed = true;
        Listener l = listener;
        if (l != null) {
            l.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == current.get()) {
            resumed = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == current.get()) {
            current = new WeakReference<>(null);
            resumed = false;
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public List<ViewElement> getViewElements() {
        List<ViewElement> elements = new ArrayList<>();
        Activity activity = getCurrentActivity();
        ElementFactory factory = elementFactory;
        if (activity == null || factory == null || activity.getWindow() == null) {
            return elements;
        }
        Window window = activity.getWindow();
        View decor = window.peekDecorView();
        addElement(elements, factory, window);
        for (View root : windowRoots()) {
            if (root == null || root == decor || !root.isShown() || ownerOf(root) != activity) {
                continue;
            }
            Window rootWindow = ViewUtils.getWindowFromView(root);
            addElement(elements, factory, rootWindow != null && rootWindow.peekDecorView() == root ? rootWindow : root);
        }
        return elements;
    }

    private static void addElement(List<ViewElement> elements, ElementFactory factory, Object target) {
        ViewElement element = factory.createElement(new ElementRequest(target));
        if (element != null) {
            elements.add(element);
        }
    }

    /**
     * The root views of every window of the process, in the order they were added.
     */
    @SuppressWarnings("unchecked")
    static List<View> windowRoots() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Object views = globalClass.getMethod("getWindowViews").invoke(global);
            if (views instanceof List) {
                return new ArrayList<>((List<View>) views);
            }
        } catch (Throwable t) {
            LOG.log('e', "could not list the windows", t);
        }
        return Collections.emptyList();
    }

    /**
     * The activity a window belongs to, from its root's context or its first child's (dialog and
     * popup roots have contexts of their own that wrap the activity).
     */
    static Activity ownerOf(View root) {
        Activity activity = activityOf(root.getContext());
        if (activity == null && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            activity = activityOf(((ViewGroup) root).getChildAt(0).getContext());
        }
        return activity;
    }

    static Activity activityOf(Context context) {
        int depth = 0;
        while (context instanceof ContextWrapper && depth++ < MAX_CONTEXT_DEPTH) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public View getRootView() {
        Activity activity = getCurrentActivity();
        return activity != null && activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
    }

    @Override
    public boolean isInBackground() {
        return startedCount == 0;
    }

    @Override
    public boolean isLoading() {
        View root = getRootView();
        return getCurrentActivity() != null && (!resumed || root == null || !root.isLaidOut());
    }

    @Override
    public Object getScreenHierarchy() {
        List<String> names = new ArrayList<>();
        for (ViewElement element : getViewElements()) {
            names.add(element.getName());
        }
        return names;
    }

    @Override
    public WindowInfo.WindowType getWindowType() {
        List<ViewElement> elements = getViewElements();
        return elements.isEmpty() ? WindowInfo.WindowType.Unknown : WindowInfo.WindowType.of(elements.get(elements.size() - 1).getType());
    }
}
