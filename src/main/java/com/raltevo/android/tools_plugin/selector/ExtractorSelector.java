/*
 * Decides which semantics extractor to build for a layout walk. The constructor checks once
 * whether the node-chain approach fits the runtime: it looks up three Compose classes and confirms
 * that LayoutNode has a field of the node chain type. The stored result gates every later choice.
 * selectExtractor maps the enabled flag to a kind constant and creates a new extractor of that
 * kind on each call.
 */
package com.raltevo.android.tools_plugin.selector;

import android.annotation.SuppressLint;

import androidx.compose.ui.node.LayoutNode;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.raltevo.android.tools_plugin.compose.ComposeClassLookup;
import com.raltevo.android.tools_plugin.extractor.SemanticsExtractor;
import com.raltevo.android.tools_plugin.modifierinfo.ModifierInfoExtractor;
import com.raltevo.android.tools_plugin.nodechain.NodeChainExtractor;

import java.lang.reflect.Field;

public class ExtractorSelector {

    public static final Logger logger = LogFactory.getLogger(ExtractorSelector.class);

    /**
     * Fixed at construction and never re-checked afterwards.
     */
    public final boolean compatible;

    public ExtractorSelector() {
        this.compatible = checkCompatibility();
    }

    /**
     * Any value other than KIND_NODE_CHAIN, including unknown ones, yields the modifier-info
     * extractor.
     */
    public final SemanticsExtractor createExtractor(int type) {
        return type == SemanticsExtractor.KIND_NODE_CHAIN
                ? new NodeChainExtractor()
                : new ModifierInfoExtractor();
    }

    public SemanticsExtractor selectExtractor(boolean enabled) {
        return createExtractor(chooseExtractorType(enabled));
    }

    public boolean isCompatible() {
        return compatible;
    }

    public final int chooseExtractorType(boolean enabled) {
        // Incompatibility overrides the flag: even when enabled is true, the legacy kind is
        // returned.
        if (!isCompatible()) {
            logger.log('i', "Current plugin version is incompatible, reverting to default Extractor");
            return SemanticsExtractor.KIND_LEGACY;
        }
        return enabled
                ? SemanticsExtractor.KIND_NODE_CHAIN
                : SemanticsExtractor.KIND_LEGACY;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public final boolean checkCompatibility() {
        Class<?> nodeChainClass = ComposeClassLookup.getNodeChainClass();
        if (nodeChainClass == null) {
            logger.log('e', "Failed Fetching Node Object!");
            return false;
        }

        if (ComposeClassLookup.getSemanticsNodeClass() == null) {
            logger.log('e', "Failed Fetching Semantics Object!");
            return false;
        }
        if (ComposeClassLookup.getDelegatingNodeClass() == null) {
            logger.log('e', "Failed Fetching Delegating Object!");
            return false;
        }

        // verify field exists
        for (Field f : LayoutNode.class.getDeclaredFields()) {
            if (f.getType().equals(nodeChainClass)) return true;
        }

        logger.log('e', "Failed detecting nodes Field in LayoutNode class!");
        return false;
    }

}
