/*
 * Wraps the content in a layout that, when enabled, reports the content's window bounds and
 * hosting view to glaMonitor each time it is positioned, and sets the mask flag in its semantics.
 * One integer key ties the reporting to the cleanup: a lifecycle observer and a disposable effect
 * both remove that key's entry, on owner destruction or on leaving composition.
 */
package com.raltevo.android.tools

import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import com.raltevo.android.tools.plugin.GlassboxExternalPlugin
import com.raltevo.android.tools_plugin.SemanticsMaskKey
import java.lang.ref.WeakReference

@Composable
public fun GlaMasker(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // The lambda's hash code is the single key used by the put, the observer and the disposable,
    // so all three act on one entry.
    val instance = content.hashCode()
    val currentView = LocalView.current
    // The effect's disposable clears this reference, after which get() yields null.
    val weakView = WeakReference(currentView)

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the owner: if it changes, the old observer is removed and the entry dropped before
    // a new observer is added.
    DisposableEffect(lifecycleOwner) {
        val observer = RemoveOnDestroyObserver(instance)
        // Tell the LifecycleOwner to associate this observer to its lifecycle
        lifecycleOwner.lifecycle.addObserver(observer)

        ObserverDisposable(
            owner = lifecycleOwner,
            observer = observer,
            key = instance,
            viewRef = weakView
        )
    }

    // Reports the window bounds of the content to the monitor and tags the node with the mask flag
    val modifierWithGlassboxInfo = modifier
        .onGloballyPositioned {
            // Float bounds are truncated by toInt, so a left edge of 10.7 becomes 10.
            val rect = Rect(
                it.boundsInWindow().left.toInt(),
                it.boundsInWindow().top.toInt(),
                it.boundsInWindow().right.toInt(),
                it.boundsInWindow().bottom.toInt())
            // When disabled nothing is reported, though the semantics flag below is still written
            // as false.
            if (enabled) {
                GlassboxExternalPlugin.glaMonitor?.put(
                    instance,
                    weakView.get(),
                    rect
                )
            }
        }
        .semantics {
            this[SemanticsMaskKey.getKey()] = enabled
        }

    Layout(
        content = content,
        modifier = modifierWithGlassboxInfo,
        measurePolicy = MaxSizeMeasurePolicy
    )
}
