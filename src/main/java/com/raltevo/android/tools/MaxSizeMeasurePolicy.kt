/*
 * Measures every child with the parent's constraints unchanged, then sizes itself to the widest
 * and tallest child and places all children at the top-left corner, overlapping.
 */
package com.raltevo.android.tools

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object MaxSizeMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val placeables = measurables.map { measurable ->
            measurable.measure(constraints)
        }
        // Width and height may come from different children: 100x20 and 40x60 give 100x60; with no
        // children both are 0.
        val maxWidth = placeables.maxOfOrNull { it.width } ?: 0
        val maxHeight = placeables.maxOfOrNull { it.height } ?: 0
        return layout(maxWidth, maxHeight) {
            placeables.forEach { placeable ->
                placeable.place(0, 0)
            }
        }
    }
}
