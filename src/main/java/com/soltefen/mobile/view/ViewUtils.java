package com.soltefen.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.raltevo.android.vhbuildertools.views.PluginButtonView;
import com.raltevo.android.vhbuildertools.views.PluginScrollView;
import com.soltefen.mobile.utils.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Static view helpers. Every helper accepts a null view.
 */
public final class ViewUtils {

    /**
     * Scroll containers of libraries the recorder does not link against, matched by class name.
     */
    private static final String[] SCROLLABLE_CLASS_NAMES = {
            "androidx.recyclerview.widget.RecyclerView",
            "androidx.core.widget.NestedScrollView",
            "androidx.viewpager.widget.ViewPager",
            "androidx.viewpager2.widget.ViewPager2"
    };

    /**
     * Packages whose views are not the app's own ("custom") views.
     */
    private static final String[] FRAMEWORK_PACKAGES = {
            "android.", "androidx.", "com.google.android.material.", "com.android.internal.",
            "com.raltevo.android.vhbuildertools.views."
    };

    private static final String DECOR_VIEW_CLASS_NAME = "com.android.internal.policy.DecorView";

    private ViewUtils() {
    }

    /**
     * The part of the view that is visible (clipped by its ancestors), in screen coordinates.
     * Never null: a null view gives an empty rect at 0,0 and a view with no visible part an empty
     * rect at its screen position. A view outside a window is measured from its top ancestor.
     */
    public static Rect getVisibleBounds(View view) {
        Rect bounds = new Rect();
        if (view == null) {
            return bounds;
        }
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        view.getLocationOnScreen(onScreen);
        view.getLocationInWindow(inWindow);
        if (view.getGlobalVisibleRect(bounds)) {
            // The global rect is in window coordinates; move it by the window's screen offset.
            bounds.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1]);
        } else {
            bounds.set(onScreen[0], onScreen[1], onScreen[0], onScreen[1]);
        }
        return bounds;
    }

    /**
     * The hash of an identifier's characters (the same value as String.hashCode), 0 for null.
     */
    public static int hashCode(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int hash = 0;
        for (char c : chars) {
            hash = 31 * hash + c;
        }
        return hash;
    }

    /**
     * True for scroll containers: the framework's and AndroidX's scrolling groups, the plugin
     * scroll placeholder, and any group that can currently scroll.
     */
    public static boolean isScrollable(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return false;
        }
        if (viewGroup instanceof ScrollView || viewGroup instanceof HorizontalScrollView
                || viewGroup instanceof AbsListView || viewGroup instanceof PluginScrollView) {
            return true;
        }
        ReflectionUtils reflection = ReflectionUtils.getInstance();
        for (String className : SCROLLABLE_CLASS_NAMES) {
            if (reflection.instanceOf(className, viewGroup)) {
                return true;
            }
        }
        return viewGroup.canScrollVertically(1) || viewGroup.canScrollVertically(-1)
                || viewGroup.canScrollHorizontally(1) || viewGroup.canScrollHorizontally(-1);
    }

    /**
     * True for the placeholder of a clickable plugin (Flutter or Compose) node.
     */
    public static boolean isPluginButtonView(View view) {
        return view instanceof PluginButtonView;
    }

    /**
     * True when the view reacts to clicks.
     */
    public static boolean isClickable(View view) {
        return view != null && (view.isClickable() || view.hasOnClickListeners());
    }

    /**
     * True when the view itself is VISIBLE (its ancestors are not looked at).
     */
    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * True when the view and all its ancestors are VISIBLE.
     */
    public static boolean isViewVisible(View view) {
        if (!isVisible(view)) {
            return false;
        }
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (((View) parent).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a view of the app's own class, i.e. not one of the framework, AndroidX, Material
     * or placeholder views.
     */
    public static boolean isCustomView(View view) {
        if (view == null) {
            return false;
        }
        String name = view.getClass().getName();
        for (String prefix : FRAMEWORK_PACKAGES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first view (breadth first, nearest first) at most maxDepth levels below root (root is
     * level 0) that is an instance of the named class; null when none.
     */
    public static View getViewByTypeRecursively(View root, String className, int maxDepth) {
        if (root == null || className == null) {
            return null;
        }
        ReflectionUtils reflection = ReflectionUtils.getInstance();
        Deque<View> level = new ArrayDeque<>();
        level.add(root);
        for (int depth = 0; depth <= maxDepth && !level.isEmpty(); depth++) {
            Deque<View> next = new ArrayDeque<>();
            for (View view : level) {
                if (reflection.instanceOf(className, view)) {
                    return view;
                }
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child != null) {
                            next.add(child);
                        }
                    }
                }
            }
            level = next;
        }
        return null;
    }

    /**
     * The window's content view (android.R.id.content) below the view, or null.
     */
    public static View getContentView(View view) {
        return view == null ? null : view.findViewById(android.R.id.content);
    }

    /**
     * The content view (android.R.id.content) below the view when there is one, else the view.
     */
    public static View getContentIdViewIfExists(View view) {
        View content = getContentView(view);
        return content != null ? content : view;
    }

    /**
     * The top-most ViewGroup among the view and its ancestors (for a shown PopupWindow's content,
     * the popup's decor view); null when there is none.
     */
    public static View getTopMostViewGroup(View view) {
        View top = view instanceof ViewGroup ? view : null;
        if (view != null) {
            for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
                top = (View) parent;
            }
        }
        return top;
    }

    /**
     * The window the view is in: the window of its root decor view (an activity's or a dialog's),
     * else the window of the activity its context belongs to; null when neither is known.
     */
    public static Window getWindowFromView(View view) {
        View root = view == null ? null : view.getRootView();
        if (root != null && DECOR_VIEW_CLASS_NAME.equals(root.getClass().getName())) {
            try {
                Field field = root.getClass().getDeclaredField("mWindow");
                field.setAccessible(true);
                Object window = field.get(root);
                if (window instanceof Window) {
                    return (Window) window;
                }
            } catch (Throwable e) {
                // hidden field not reachable: fall back to the activity's window
            }
        }
        Context context = view == null ? null : view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static String charSeqToString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /**
     * The name the android:inputType attribute uses for the input type's class and variation,
     * e.g. "textPassword", "numberPassword", "phone"; "none" for TYPE_NULL.
     */
    public static String getInputTypeName(int inputType) {
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI: return "textUri";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS: return "textEmailAddress";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT: return "textEmailSubject";
                    case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE: return "textShortMessage";
                    case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE: return "textLongMessage";
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME: return "textPersonName";
                    case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS: return "textPostalAddress";
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD: return "textPassword";
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD: return "textVisiblePassword";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT: return "textWebEditText";
                    case InputType.TYPE_TEXT_VARIATION_FILTER: return "textFilter";
                    case InputType.TYPE_TEXT_VARIATION_PHONETIC: return "textPhonetic";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS: return "textWebEmailAddress";
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD: return "textWebPassword";
                    default: return "text";
                }
            case InputType.TYPE_CLASS_NUMBER:
                return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD ? "numberPassword" : "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                if (variation == InputType.TYPE_DATETIME_VARIATION_DATE) {
                    return "date";
                }
                return variation == InputType.TYPE_DATETIME_VARIATION_TIME ? "time" : "datetime";
            default:
                return "none";
        }
    }

    /**
     * The view's id, -1 when it has none (or for null).
     */
    public static int getViewID(View view) {
        return view == null ? View.NO_ID : view.getId();
    }

    /**
     * The resource name of the view's id ("title" for R.id.title), or null.
     */
    public static String getViewIDName(View view) {
        if (view == null || view.getId() == View.NO_ID || view.getResources() == null) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The id of the app's resource named name ("title", "@id/title" or "@+id/title"); -1 when
     * there is none.
     */
    public static int getViewID(Context context, String name) {
        if (context == null || name == null) {
            return View.NO_ID;
        }
        String entry = name.trim();
        if (entry.startsWith("@+id/")) {
            entry = entry.substring(5);
        } else if (entry.startsWith("@id/")) {
            entry = entry.substring(4);
        }
        if (entry.isEmpty()) {
            return View.NO_ID;
        }
        int id = context.getResources().getIdentifier(entry, "id", context.getPackageName());
        return id == 0 ? View.NO_ID : id;
    }

    /**
     * Class, id and screen bounds of the view, for logs; "null" for null. Holds no text.
     */
    public static String toString(View view) {
        if (view == null) {
            return "null";
        }
        return toStringOnProd(view) + getVisibleBounds(view).toShortString();
    }

    /**
     * Class and id of the view only, safe for production logs; "null" for null.
     */
    public static String toStringOnProd(View view) {
        if (view == null) {
            return "null";
        }
        String idName = getViewIDName(view);
        String id = idName != null ? idName : (view.getId() == View.NO_ID ? "no-id" : "#" + Integer.toHexString(view.getId()));
        return view.getClass().getSimpleName() + "{" + id + "}";
    }
}
