/*
 * Holds direct class-literal references to Compose node, activity and navigation types, each
 * behind its own static method so that ComposeClassLookup can reach them reflectively. The int
 * parameters carry no data; they only give each method a distinct parameter count. The static
 * initializer runs most of these methods once when the class is initialized and discards their
 * results.
 */
package com.raltevo.android.tools_plugin.compose;

import android.annotation.SuppressLint;

import androidx.activity.ComponentActivity;
import androidx.compose.ui.node.DelegatingNode;
import androidx.compose.ui.node.NodeChain;
import androidx.compose.ui.node.NodeKind;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.node.SemanticsModifierNode;
import androidx.navigation.NavHostController;

import com.raltevo.android.tools_plugin.navhost.AndroidNavHostWrapper;
import com.raltevo.android.tools_plugin.navhost.NavHostWrapper;

// Methods are looked up by their number of parameters, so each arity is used once.
public class ComposeClassRegistry {

    // Calls the lookups once when the class loads.
    static {
        getActivityClass();
        getOwnerClass(0);
        // With a null controller the instanceof test fails, so this call only returns null.
        wrapNavController(null, 0);
        getNodeChainClass(0, 1, 2, 3);
        getSemanticsNodeClass(0, 1, 2, 3, 4);
        getDelegatingNodeClass(0, 1, 2, 3, 4, 5);
    }

    @SuppressLint("UnsafeOptInUsageError")
    public static Class<?> getOwnerClass(int index) {
        // The try guards resolution of the class literal, which can throw NoClassDefFoundError if
        // the Compose class is missing at runtime; the caller then receives null.
        try {
            return Owner.class;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Class<?> getActivityClass() {
        return ComponentActivity.class;
    }

    public static Class<?> getNodeChainClass(int index, int index1, int index2, int index3) {
        try {
            return NodeChain.class;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Class<?> getSemanticsNodeClass(int index, int index1, int index2, int index3, int index4) {
        try {
            return SemanticsModifierNode.class;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Class<?> getDelegatingNodeClass(int index, int index1, int index2, int index3, int index4, int index5) {
        try {
            return DelegatingNode.class;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Seven parameters keep this method's parameter count distinct from every other method here.
     */
    public static Class<?> getNodeKindClass(int index, int index1, int index2, int index3, int index4, int index5, int index6) {
        try {
            return NodeKind.class;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static NavHostWrapper wrapNavController(Object navController, int index){
        try {
            // Only a NavHostController is wrapped; null, any other type, or an error thrown while
            // wrapping all end in the null return below.
            if (navController instanceof NavHostController){
                return new AndroidNavHostWrapper(navController);
            }
        } catch (Throwable ignored){
        }
        return null;
    }
}
