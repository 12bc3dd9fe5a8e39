package com.soltefen.mobile.traversal;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree depth first in pre-order: the root at level 0, then each child subtree in
 * index order. The visitor's answer for a view decides what follows: Continue descends into its
 * children, IgnoreChildren skips them and goes on with the next sibling, Stop ends the walk.
 * A null root is still handed to the visitor; a null visitor walks nothing.
 */
public class ViewTraverser<T extends View> {

    public enum VisitResult {
        Continue,
        Stop,
        IgnoreChildren
    }

    public interface ViewVisitor<T> {
        VisitResult visitView(T view, int level);
    }

    /**
     * Base of the visitors of View trees.
     */
    public abstract static class TraversalVisitor implements ViewVisitor<View> {
    }

    public void traverse(T root, ViewVisitor<T> visitor) {
        if (visitor != null) {
            visit(root, 0, visitor);
        }
    }

    /**
     * Returns false once the walk is stopped.
     */
    @SuppressWarnings("unchecked")
    private boolean visit(T view, int level, ViewVisitor<T> visitor) {
        VisitResult result = visitor.visitView(view, level);
        if (result == VisitResult.Stop) {
            return false;
        }
        if (result == VisitResult.IgnoreChildren || !(view instanceof ViewGroup)) {
            return true;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (!visit((T) group.getChildAt(i), level + 1, visitor)) {
                return false;
            }
        }
        return true;
    }
}
