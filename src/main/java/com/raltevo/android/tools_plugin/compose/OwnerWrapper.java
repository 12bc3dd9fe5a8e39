/*
 * Holds a Compose Owner view through weak references, so keeping a wrapper does not keep the view
 * alive.
 */
package com.raltevo.android.tools_plugin.compose;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.compose.ui.node.Owner;

import java.lang.ref.WeakReference;

/**
 * This class wraps an androidx.compose.ui.node.Owner with WeakReference.
 */
public class OwnerWrapper {

    public WeakReference<Owner> ownerRef;
    public WeakReference<View> viewRef;

    @SuppressLint("UnsafeOptInUsageError")
    public OwnerWrapper(View owner) {
        Owner ownerObj = null;
        // A view that is not an Owner is dropped, so both references hold null and both getters
        // return null.
        if (owner instanceof Owner) {
            ownerObj = (Owner)owner;
        } else {
            owner = null;
        }
        this.ownerRef = new WeakReference<>(ownerObj);
        this.viewRef = new WeakReference<>(owner);
    }

    public View getView() {
        // Returns null once the view has been garbage collected; the owner getter behaves the
        // same.
        return viewRef.get();
    }

    public Owner getOwner() {
        return ownerRef.get();
    }

}
