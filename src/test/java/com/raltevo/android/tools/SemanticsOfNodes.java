/*
 * Walks the layout node tree under a compose view's owner depth first, parent before children, and
 * gathers every non-null semantics configuration the given extractor returns, in the order the
 * nodes are visited.
 */
package com.raltevo.android.tools;

import android.view.View;

import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.semantics.SemanticsConfiguration;

import com.raltevo.android.tools_plugin.compose.ComposeViewUtils;
import com.raltevo.android.tools_plugin.extractor.SemanticsExtractor;

import java.util.ArrayList;
import java.util.List;

/** What an extractor reads from each layout node of a compose view, as LayoutTreeMapper asks it (Java sees the internal node). */
final class SemanticsOfNodes {
    static List<SemanticsConfiguration> extract(View composeView, SemanticsExtractor extractor) {
        List<SemanticsConfiguration> found = new ArrayList<>();
        // The root comes from the owner view that ComposeViewUtils finds for the given view; if
        // that view is not an Owner, the cast throws ClassCastException.
        collect(((Owner) ComposeViewUtils.findOwnerView(composeView)).getRoot(), extractor, found);
        return found;
    }

    private static void collect(LayoutNode node, SemanticsExtractor extractor, List<SemanticsConfiguration> found) {
        SemanticsConfiguration config = extractor.extractSemantics(node);
        if (config != null) found.add(config);
        // Children are visited in the order of the internal child list, so the result is in
        // pre-order, and each tree level adds one stack frame to the recursion.
        for (LayoutNode child : node.getChildren$ui_release()) collect(child, extractor, found);
    }
}
