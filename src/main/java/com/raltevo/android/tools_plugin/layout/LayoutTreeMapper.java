/*
 * Walks a Compose layout tree from an owner's root and turns each placed node into a nested map
 * holding its name (the measure policy's string form), its window bounds shifted by the view's
 * window location, its depth, and flags read from its semantics. buildMap picks one extractor per
 * call through the selector, using the current enabled flag. mapNode recurses with that same
 * extractor, and mapSemantics writes keys for dialogs, masking, images, text, editable text,
 * scrolling and clickable elements. Children are gathered in order under the key "z".
 */
package com.raltevo.android.tools_plugin.layout;

import android.annotation.SuppressLint;
import android.graphics.Point;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.LayoutCoordinatesKt;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.raltevo.android.tools_plugin.compose.OwnerWrapper;
import com.raltevo.android.tools_plugin.extractor.SemanticsExtractor;
import com.raltevo.android.tools_plugin.selector.ExtractorSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutTreeMapper {
    public static final Logger LOG = LogFactory.getLogger(LayoutTreeMapper.class);

    /**
     * Return values of scrollAxis; NO_AXIS marks a key that is neither scroll-range property.
     */
    public static final int NO_AXIS = -1;
    public static final int VERTICAL_AXIS = 0;
    public static final int HORIZONTAL_AXIS = 1;

    /**
     * Key name that mapSemantics treats as an explicit mask flag, and the value it writes under
     * "a" for dialog nodes.
     */
    public static final String MASKER_TAG = "GlaMasker";
    public static final String DIALOG_VALUE = "Dialog";

    public static final String NAME_KEY = "name";
    public static final String DEPTH_KEY = "depth";
    public static final String PLACED_KEY = "placed";

    /**
     * Read on every buildMap call, so setEnabled takes effect on the next map; it picks the
     * node-chain extractor only when the selector also found the runtime compatible.
     */
    public boolean enabled = true;
    /**
     * Built together with the mapper, so the compatibility check runs once here and its result
     * serves all later maps.
     */
    public final ExtractorSelector extractorSelector = new ExtractorSelector();

    /**
     * A list yields its first element cast to String, or null when empty; any other value yields
     * toString, so a one-element list and a plain value map alike.
     */
    public final String asString(Object value) {
        if (!(value instanceof List)) return value.toString();
        List<?> list = (List<?>) value;
        if (list.isEmpty()) return null;
        return (String) list.get(0);
    }

    @SuppressLint("UnsafeOptInUsageError")
    public HashMap<String, Object> buildMap(Point viewWindowLocation,
                                            OwnerWrapper androidExternalPluginView) {
        // A missing wrapper or owner yields null, which is distinct from the empty map returned
        // when the root itself is not placed.
        if (androidExternalPluginView == null || androidExternalPluginView.getOwner() == null) {
            LOG.log('e', "Error androidExternalPluginView was NOT retrieved");
            return null;
        }

        Owner owner = androidExternalPluginView.getOwner();
        HashMap<String, Object> m = new HashMap<String, Object>();

        final long startTime = System.currentTimeMillis();
        // The result is m itself, filled in place; mapNode's return value is ignored here, so an
        // unplaced root leaves m empty.
        mapNode(viewWindowLocation, owner.getRoot(), extractorSelector.selectExtractor(enabled), m);
        LOG.log('d', "Map fetchTime: %s ms", System.currentTimeMillis() - startTime);
        return m;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public final Map<String, Object> mapNode(Point viewWindowLocation,
                                             LayoutNode node,
                                             SemanticsExtractor extractor,
                                             HashMap<String, Object> m) {
        // An unplaced node returns null, which the parent loop drops, so neither it nor its
        // subtree appears in the output.
        if (!node.isPlaced()) return null;

        String factorySource = node.getMeasurePolicy().toString();
        Rect bounds = LayoutCoordinatesKt.boundsInWindow(node.getCoordinates());

        m.put(NAME_KEY, factorySource);
        m.put("w", bounds.getWidth());
        m.put("h", bounds.getHeight());
        // Window bounds are shifted by the view's window location, e.g. a left of 10 with a
        // location x of 100 stores x as 110.
        m.put("x", bounds.getLeft() + viewWindowLocation.x);
        m.put("y", bounds.getTop() + viewWindowLocation.y);
        m.put(DEPTH_KEY, node.getDepth$ui_release());
        // Always true here, since unplaced nodes returned above.
        m.put(PLACED_KEY, node.isPlaced());
        SemanticsConfiguration config = extractor.extractSemantics(node);
        // Null means the extractor found no semantics, and then no semantics keys are written.
        if (config != null) mapSemantics(config, extractor, m);
        List<LayoutNode> children = node.getChildren$ui_release();
        // Leaf nodes get no "z" key at all rather than an empty list.
        if (children.isEmpty()) return m;

        List<Map<String, Object>> zChildren = new ArrayList<>();
        for (LayoutNode child : children) {
            // Each child gets a fresh map, while the same extractor and window offset are passed
            // down.
            Map<String, Object> currentChild = mapNode(viewWindowLocation, child, extractor, new HashMap<>());
            if (currentChild != null) zChildren.add(currentChild);
        }
        m.put("z", zChildren);
        return m;
    }

    public final void mapSemantics(SemanticsConfiguration config,
                                   SemanticsExtractor extractor,
                                   Map<String, Object> m) {
        // Each configuration entry takes at most one branch, tested in the order below, and a
        // later entry may overwrite keys that an earlier one wrote.
        for (Map.Entry<SemanticsPropertyKey<?>, Object> entry : (Iterable<Map.Entry<SemanticsPropertyKey<?>, Object>>) config::iterator) {
            SemanticsPropertyKey<?> key = entry.getKey();
            // The dialog and mask branches both write "a", so whichever entry comes later in the
            // configuration wins.
            if (isDialog(key)) {
                m.put("a", DIALOG_VALUE);
            } else if (isMaskKey(key)) {
                m.put("a", key.getName());
                // The value's string form decides: "true" in any case gives MASK, anything else
                // gives UNMASK.
                m.put("tag", Boolean.parseBoolean(entry.getValue().toString()) ? "MASK" : "UNMASK");
            } else if (isImage(entry)) {
                m.put("image", true);
            } else if (isText(key)) {
                m.put("isText", true);
                m.put("text", extractor.extractText(entry.getValue()));
            } else if (isEditableText(key)) {
                m.put("isET", true);
                m.put("text", entry.getValue().toString());
            } else {
                int axis = scrollAxis(key);
                if (axis != NO_AXIS) {
                    m.put("isSV", true);
                    m.put("isVerticalSV", axis == VERTICAL_AXIS);
                    m.put("offset", extractor.extractScrollAxis(entry.getValue()));
                } else if (isIdentifiable(key)) {
                    if (!"MASK".equalsIgnoreCase((String) m.get("tag"))) {
                        String value = asString(entry.getValue());
                        if ("MASK".equalsIgnoreCase(value) ||
                                "UNMASK".equalsIgnoreCase(value)) {
                            m.put("tag", value);
                        }
                    }
                } else if (isClickable(entry)) {
                    m.put("isGD", true);
                    m.put("enabled", true);
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // -------------------- UTILITY METHODS --------------------

    public final boolean isDialog(SemanticsPropertyKey<?> key) {
        return key.equals(SemanticsProperties.INSTANCE.getIsDialog());
    }

    /**
     * True for click or long-click actions, or for a Role whose string form is "button" ignoring
     * case.
     */
    public final boolean isClickable(Map.Entry<SemanticsPropertyKey<?>, Object> entry) {
        SemanticsPropertyKey<?> key = entry.getKey();
        return key.equals(SemanticsActions.INSTANCE.getOnClick()) ||
                key.equals(SemanticsActions.INSTANCE.getOnLongClick()) ||
                key.equals(SemanticsProperties.INSTANCE.getRole()) &&
                        "button".equalsIgnoreCase(entry.getValue().toString());
    }

    public final boolean isMaskKey(SemanticsPropertyKey<?> key) {
        // Matches by key name alone, so any key whose name equals MASKER_TAG counts, whatever its
        // key instance.
        return key.getName().equals(MASKER_TAG);
    }

    public final boolean isImage(Map.Entry<SemanticsPropertyKey<?>, Object> entry) {
        return entry.getKey().equals(SemanticsProperties.INSTANCE.getRole()) &&
                "image".equalsIgnoreCase(entry.getValue().toString());
    }

    public final boolean isEditableText(SemanticsPropertyKey<?> key) {
        return key.equals(SemanticsProperties.INSTANCE.getEditableText());
    }

    public final int scrollAxis(SemanticsPropertyKey<?> key) {
        if (key.equals(SemanticsProperties.INSTANCE.getVerticalScrollAxisRange())) {
            return VERTICAL_AXIS;
        } else if (key.equals(SemanticsProperties.INSTANCE.getHorizontalScrollAxisRange())) {
            return HORIZONTAL_AXIS;
        }
        return NO_AXIS;
    }

    public final boolean isIdentifiable(SemanticsPropertyKey<?> key) {
        return key.equals(SemanticsProperties.INSTANCE.getTestTag()) ||
                key.equals(SemanticsProperties.INSTANCE.getContentDescription());
    }

    public final boolean isText(SemanticsPropertyKey<?> key) {
        return key.equals(SemanticsProperties.INSTANCE.getText());
    }

}
