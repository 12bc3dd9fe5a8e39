package com.raltevo.android.tools_plugin.modifierinfo;

import android.annotation.SuppressLint;

import androidx.compose.ui.layout.ModifierInfo;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsModifier;

import com.raltevo.android.tools_plugin.extractor.SemanticsExtractor;

public final class ModifierInfoExtractor extends SemanticsExtractor {

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public SemanticsConfiguration extractSemantics(LayoutNode node) {
        // Stays null when the node has no semantics modifier.
        SemanticsConfiguration result = null;

        for (ModifierInfo info : node.getModifierInfo()) {
            if (!(info.getModifier() instanceof SemanticsModifier)) continue;

            SemanticsConfiguration config =
                    ((SemanticsModifier) info.getModifier()).getSemanticsConfiguration();

            // A copy of the first configuration found is the merge target, and later ones are merged
            // into it in modifier order; the modifiers' own configurations stay as they are.
            if (result == null) {
                result = config.copy();
            } else {
                result.mergeChild$ui_release(config);
            }
        }
        return result;
    }

    @Override
    public int getKind() {
        return KIND_LEGACY;
    }
}
