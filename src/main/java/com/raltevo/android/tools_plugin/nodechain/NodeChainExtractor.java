/*
 * Reads a layout node's semantics by walking its modifier node chain and applying each matching
 * semantics modifier node into a fresh configuration. extractSemantics walks from tail to head
 * with the fixed mask 8, and a head-to-tail variant follows the same steps. Each walk first checks
 * the head's aggregate child kind set and returns null when it shares no bit with the mask.
 * Otherwise it hands each matching chain node to collectSemantics, which descends through
 * delegating nodes using an explicit stack.
 */
package com.raltevo.android.tools_plugin.nodechain;

import android.annotation.SuppressLint;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.DelegatingNode;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.NodeChain;
import androidx.compose.ui.node.SemanticsModifierNode;
import androidx.compose.ui.semantics.SemanticsConfiguration;

import com.raltevo.android.tools_plugin.extractor.SemanticsExtractor;

import java.util.ArrayList;
import java.util.List;

public final class NodeChainExtractor extends SemanticsExtractor {

    // -------------------- PUBLIC API --------------------

    @Override
    public int getKind() {
        return KIND_NODE_CHAIN;
    }

    @Override
    public SemanticsConfiguration extractSemantics(LayoutNode node) {
        return extractTailSemantics(8, node);
    }

    // -------------------- CORE IMPLEMENTATION --------------------

    @SuppressLint("UnsafeOptInUsageError")
    public final SemanticsConfiguration extractHeadSemantics(int kindMask, LayoutNode node) {
        SemanticsConfiguration cfg = new SemanticsConfiguration();
        NodeChain chain = node.getNodes$ui_release();

        // A chain without a head, or whose head aggregate shares no bit with the mask, returns
        // null before any walking; mapNode treats null as no semantics.
        if (!hasKindInChain(kindMask, chain)) return null;

        for (Modifier.Node n = getHead(chain); n != null; n = getChild(n)) {
            if (!hasKind(n, kindMask)) continue;
            collectSemantics(kindMask, n, cfg);
        }
        return cfg;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public final SemanticsConfiguration extractTailSemantics(int kindMask, LayoutNode node) {
        SemanticsConfiguration cfg = new SemanticsConfiguration();
        NodeChain chain = node.getNodes$ui_release();

        if (!hasKindInChain(kindMask, chain)) return null;

        // Follows parent links from the tail, so nodes are applied to cfg in the reverse of the
        // order used by extractHeadSemantics.
        for (Modifier.Node n = getTail(chain); n != null; n = getParent(n)) {
            if (!hasKind(n, kindMask)) continue;
            collectSemantics(kindMask, n, cfg);
        }
        return cfg;
    }

    /**
     * Iterative traversal: a semantics node is applied and the walk moves on to the stack, while a
     * delegating node carrying the mask has its delegate list scanned; pending delegates live in a
     * heap list, so deep nesting does not grow the call stack.
     */
    public final void collectSemantics(int mask, Modifier.Node node, SemanticsConfiguration cfg) {
        Modifier.Node current = node;
        List<Modifier.Node> stack = null;

        while (current != null) {

            // 1) Direct semantics node
            if (current instanceof SemanticsModifierNode) {
                // A node that is a semantics node is applied directly, and if it also delegates,
                // its delegates are not visited.
                applyModifierSemantics((SemanticsModifierNode) current, cfg);
            }

            // 2) Delegating node handling
            else if (hasKind(current, mask) && current instanceof DelegatingNode) {
                DelegatingNode delegating = (DelegatingNode) current;

                int matches = 0;
                Modifier.Node solo = null;

                // Scans the delegate list through child links and counts only delegates whose own
                // kind set shares a bit with the mask.
                for (Modifier.Node c = getDelegate(delegating); c != null; c = getChild(c)) {
                    if (!hasKind(c, mask)) continue;

                    // The first match is held in solo; once a second appears, solo and every later
                    // match go onto the stack in list order, e.g. matches A, B, C give stack [A,
                    // B, C], which popLast then visits as C, B, A.
                    if (++matches == 1) {
                        solo = c;
                    } else {
                        if (stack == null) stack = new ArrayList<>();
                        if (solo != null) {
                            stack.add(solo);
                            solo = null;
                        }
                        stack.add(c);
                    }
                }

                // delegator optimization
                if (matches == 1) {
                    current = solo;
                    continue;
                }
            }

            // pop next node
            current = popLast(stack);
        }
    }

    // --------------------
// Semantics application
// --------------------
    public final void applyModifierSemantics(SemanticsModifierNode node, SemanticsConfiguration cfg) {
        // The merge flag is only ever set to true here, so once any applied node merges
        // descendants the whole configuration stays merging.
        if (node.getShouldMergeDescendantSemantics()) {
            cfg.setMergingSemanticsOfDescendants(true);
        }
        node.applySemantics(cfg);
    }

    // -------------------- INTERNAL ACCESSORS --------------------

    public final Modifier.Node getTail(NodeChain nc) {
        return nc.getTail$ui_release();
    }

    public final Modifier.Node popLast(List<Modifier.Node> stack) {
        if (stack == null || stack.isEmpty()) return null;
        return stack.remove(stack.size() - 1);
    }

    public final Modifier.Node getHead(NodeChain nc) {
        return nc.getHead$ui_release();
    }

    public final Modifier.Node getParent(Modifier.Node n) {
        return n.getParent$ui_release();
    }

    public final Modifier.Node getChild(Modifier.Node n) {
        return n.getChild$ui_release();
    }

    public final Modifier.Node getDelegate(DelegatingNode n) {
        return n.getDelegate$ui_release();
    }

    public final int getKindSet(Modifier.Node n) {
        return n.getKindSet$ui_release();
    }

    public final int getAggregateChildKindSet(Modifier.Node n) {
        return n.getAggregateChildKindSet$ui_release();
    }

    // --------------------
// Queries
// --------------------
    public final boolean hasKindInChain(int mask, NodeChain chain) {
        Modifier.Node head = getHead(chain);
        return head != null && hasFlag(getAggregateChildKindSet(head), mask);
    }

    public final boolean hasKind(Modifier.Node node, int mask) {
        return hasFlag(getKindSet(node), mask);
    }

    /**
     * True when the two share any bit, e.g. set 0b1010 with mask 0b1000.
     */
    public final boolean hasFlag(int set, int mask) {
        return (set & mask) != 0;
    }

}
