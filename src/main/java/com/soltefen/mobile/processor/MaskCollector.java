package com.soltefen.mobile.processor;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screenrules.ScreenRules;
import com.soltefen.mobile.traversal.ViewTraverser;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the views of a window to mask, walking the window's view tree with the screen's rules.
 * A view whose flags are sensitive (by a rule, a MASK tag or the screen's mode) is masked as a
 * whole, so its subtree is not visited; an unmasked view leaves its whole subtree clear. Hidden
 * views and views with nothing visible on screen are skipped with their subtrees.
 */
public class MaskCollector {

    private static final Logger LOGGER = LogFactory.getLogger(MaskCollector.class);

    private enum Kind { SENSITIVE, IDENTIFIED_SENSITIVE, UNMASKED }

    private final ViewTraverser<View> traverser;

    public MaskCollector(ViewTraverser<View> traverser) {
        this.traverser = traverser;
    }

    /**
     * The identifier of a view, used to tell the painter which views to treat itself (asterisks,
     * unmasked views): its id's resource name, or null when it has none.
     */
    public static String identifierOf(View view) {
        return ViewUtils.getViewIDName(view);
    }

    /**
     * The sensitive views under root.
     *
     * @param floating    whether root is the decor of a floating window (dialog, popup)
     * @param elementHash the hash of the window element drawn, for the log
     */
    public Collection<ViewMask> collectMasks(ScreenRules rules, View root, boolean floating, int elementHash) {
        Collection<ViewMask> masks = collect(rules, root, Kind.SENSITIVE);
        LOGGER.log('d', "collected %d masks for element %d (floating %b)", masks.size(), elementHash, floating);
        return masks;
    }

    /**
     * The sensitive views under root (root may be a placeholder tree built for a plugin view).
     */
    public Collection<ViewMask> collectViewMasks(ScreenRules rules, View root, boolean floating) {
        return collectMasks(rules, root, floating, System.identityHashCode(root));
    }

    /**
     * The sensitive views under root that have an identifier, which the painter masks itself
     * (with asterisks in the textual mode).
     */
    public Collection<ViewMask> collectMaskedViews(ScreenRules rules, View root, boolean floating) {
        return collect(rules, root, Kind.IDENTIFIED_SENSITIVE);
    }

    /**
     * The explicitly unmasked views under root.
     */
    public Collection<ViewMask> collectUnmaskedViews(ScreenRules rules, View root, boolean floating) {
        return collect(rules, root, Kind.UNMASKED);
    }

    private Collection<ViewMask> collect(final ScreenRules rules, View root, final Kind kind) {
        if (rules == null || root == null) {
            return Collections.emptyList();
        }
        final List<ViewMask> masks = new ArrayList<>();
        final String screenName = rules.getName();
        traverser.traverse(root, new ViewTraverser.TraversalVisitor() {
            @Override
            public ViewTraverser.VisitResult visitView(View view, int level) {
                if (view == null) {
                    return ViewTraverser.VisitResult.Stop;
                }
                if (view.getVisibility() != View.VISIBLE) {
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }
                Rect bounds = ViewUtils.getVisibleBounds(view);
                if (bounds.isEmpty()) {
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }
                VisibilityFlags flags = rules.getViewFlags(view, screenName, false);
                if (flags.isUnmasked()) {
                    if (kind == Kind.UNMASKED) {
                        masks.add(new ViewMask(bounds, identifierOf(view), flags));
                    }
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }
                if (flags.isSensitive()) {
                    String identifier = identifierOf(view);
                    if (kind == Kind.SENSITIVE || (kind == Kind.IDENTIFIED_SENSITIVE && !TextUtils.isEmpty(identifier))) {
                        masks.add(new ViewMask(bounds, identifier, flags));
                    }
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }
                return ViewTraverser.VisitResult.Continue;
            }
        });
        return masks;
    }
}
