/*
 * Provides the common base for semantics extractors: subclasses supply a node's semantics
 * configuration and report their kind with one of the two kind constants, while the shared helpers
 * here turn semantics values into plain text or numeric scroll offsets.
 */
package com.raltevo.android.tools_plugin.extractor;

import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.ScrollAxisRange;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.text.AnnotatedString;

import java.util.Collection;

public abstract class SemanticsExtractor {
    public static final int KIND_LEGACY = 0;
    public static final int KIND_NODE_CHAIN = 1;

    /**
     * Reused by extractText and cleared at the start of each collection call, so its content only
     * holds the most recent text.
     */
    public final StringBuilder textBuilder = new StringBuilder();

    public abstract int getKind();

    public abstract SemanticsConfiguration extractSemantics(LayoutNode node);

    /**
     * Non-collection values become their toString; a collection is read as AnnotatedString parts
     * whose texts are joined in iteration order, e.g. parts "Hel" and "lo" give "Hello", and an
     * empty collection gives an empty string.
     */
    public String extractText(Object value) {
        if (!(value instanceof Collection<?>)) {
            return value.toString();
        }

        Collection<?> parts = (Collection<?>) value;
        textBuilder.setLength(0);

        for (Object part : parts) {
            textBuilder.append(((AnnotatedString) part).getText());
        }
        return textBuilder.toString();
    }

    public Double extractScrollAxis(Object value) {
        return (value instanceof ScrollAxisRange &&
                ((ScrollAxisRange) value).getValue() != null)
                ? toDouble(((ScrollAxisRange) value).getValue().invoke())
                : 0.0;
    }

    /**
     * Any boxed number widens to double (a Float 12.5f gives 12.5); anything else, null included,
     * gives 0.0.
     */
    public static Double toDouble(Object value) {
        return value instanceof Number
                ? ((Number) value).doubleValue()
                : 0.0;
    }
}
