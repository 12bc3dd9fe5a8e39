/*
 * Finds the Compose Owner view behind a view and estimates where the software keyboard overlaps
 * Compose content. findOwnerView and createOwnerWrapper turn an arbitrary view into an
 * OwnerWrapper. getKeyboardOverlapRect then reads the owner's root LayoutNode through that
 * wrapper. It reports an overlap rect only after several screen-size checks pass, and null stands
 * both for no keyboard and for a case it cannot measure.
 */
package com.raltevo.android.tools_plugin.compose;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.layout.LayoutCoordinatesKt;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.platform.AbstractComposeView;
import androidx.compose.ui.platform.ViewRootForTest;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.view.ViewUtils;

public class ComposeViewUtils {

    public static final Logger logger = LogFactory.getLogger(ComposeViewUtils.class);

    /**
     * Method to test if view is compose view.
     * @param view - the view to test
     * @return true if the view is an AbstractComposeView, else false.
     */
    public static boolean isComposeView(View view) {
        return view instanceof AbstractComposeView;
    }

    /**
     * Searches only the view itself and the direct children of an AbstractComposeView, one level
     * deep; a null view fails both instanceof tests and yields null.
     */
    public static View findOwnerView(View view) {
        if (isOwnerView(view)) {
            return view;
        }
        if (isComposeView(view)) {
            // The cast holds because AbstractComposeView extends ViewGroup.
            ViewGroup group = (ViewGroup)view;
            for (int i = 0 ; i < group.getChildCount() ; ++i) {
                if (isOwnerView(group.getChildAt(i))) {
                    return group.getChildAt(i);
                }
            }
        }
        return null;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public static boolean isOwnerView(View view) {
            return view instanceof Owner;
    }

    @SuppressLint("VisibleForTests")
    public static ViewRootForTest asViewRootForTest(View view) {
        if (view instanceof ViewRootForTest) {
            return (ViewRootForTest)view;
        }
        return null;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public static OwnerWrapper createOwnerWrapper(View view) {
        // Returns null, rather than a wrapper holding null references, when no Owner view is
        // found.
        View ownerView = findOwnerView(view);
        if (ownerView == null) {
            return null;
        }
        return new OwnerWrapper(ownerView);
    }

    @SuppressLint("UnsafeOptInUsageError")
    public static Rect getKeyboardOverlapRect(OwnerWrapper ownerWrapper) {
        // Both weak references are checked because either may have been cleared after the wrapper
        // was created.
        if (ownerWrapper == null) {
            logger.log('e', "ownerWrapper is NULL!");
            return null;
        } else if (ownerWrapper.getOwner() == null || ownerWrapper.getView() == null){
            logger.log('e',
                    "ownerWrapper contains null WR, isOwner: " + (ownerWrapper.getOwner() == null) +
                            " isViewNull: " + (ownerWrapper.getView() == null));
            return null;
        }
        else {
            View view = ownerWrapper.getView();
            Owner owner = ownerWrapper.getOwner();
            Rect visibleRect = ViewUtils.getVisibleBounds(view);

            DisplayMetrics displayMetrics = DeviceFactory.getDisplayMetrics(view.getContext());
            if (displayMetrics != null) {
                // This is the ratio of the view's visible area to the screen area. For example,
                // 1080x1800 visible on a 1080x2400 screen gives 0.75, which is under 0.8, so null
                // is returned. When display metrics are unavailable, the check is skipped.
                float estimatedScreenVisibility = (float) (visibleRect.width() * visibleRect.height()) /
                        (displayMetrics.widthPixels * displayMetrics.heightPixels);
                if (estimatedScreenVisibility < 0.8) {
                    return null;
                }
            }
            // keyboard must take at least 20% of the root view height
            Rect windowRect = new Rect();
            View viewRoot = view.getRootView();
            viewRoot.getWindowVisibleDisplayFrame(windowRect);
            // The keyboard height is taken as the gap between the root view's bottom and the
            // visible frame's bottom. With a root bottom of 2400 and a frame bottom of 1500, the
            // gap is 900, a ratio of 0.375, which passes the 0.2 threshold.
            int keyboardHeight = viewRoot.getBottom() - windowRect.bottom;
            float keyboardScreenEstimation = (float) keyboardHeight/viewRoot.getBottom();
            if (keyboardScreenEstimation < 0.2) {
                return null;
            }
            // view height is more than the screen size, when the screen size is known
            if (displayMetrics != null && view.getHeight() > displayMetrics.heightPixels) {
                return null;
            }

            LayoutNode layoutNode = owner.getRoot();

            // A root with zero width and zero height has not been laid out yet, so no bounds are
            // computed from it.
            if (layoutNode != null && (layoutNode.getWidth() != 0 || layoutNode.getHeight() != 0)) {
                Rect result = null;
                androidx.compose.ui.geometry.Rect rootRect = LayoutCoordinatesKt.boundsInWindow(layoutNode.getCoordinates());
                int left = Math.round(rootRect.getLeft());
                int top = Math.round(rootRect.getTop());
                int right = Math.round(rootRect.getRight());

                // keyboard is exposed in window
                if (top < 0) {
                    // A negative top means the Compose root has been pushed above the window. The
                    // height is the distance from that top to the view's top plus the frame's top
                    // offset: top -300, view top 0 and frame top 80 give 380, yielding Rect(left,
                    // 0, right, 380).
                    int bottom = Math.abs(top - (view.getTop() + windowRect.top));
                    logger.log('d', "Keyboard is up! end is at %s rootRect.top should be: %s", top, bottom);
                    result = new Rect(left, 0, right, bottom);
                }
                // Stays null when the root is not shifted up.
                return result;
            }
            else {
                return null;
            }
        }
    }

}
