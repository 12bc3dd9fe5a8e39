package com.raltevo.android.tools_plugin

import androidx.compose.ui.semantics.SemanticsPropertyKey
import com.raltevo.android.tools_plugin.layout.LayoutTreeMapper

/**
 * The semantics key GlaMasker writes its enabled flag under. LayoutTreeMapper.isMaskKey knows it by
 * its name, "GlaMasker", and maps the flag to the node's MASK or UNMASK tag.
 */
object SemanticsMaskKey {
    private val KEY = SemanticsPropertyKey<Boolean>(LayoutTreeMapper.MASKER_TAG)

    @JvmStatic
    fun getKey(): SemanticsPropertyKey<Boolean> = KEY
}
