/*
 * Returned from the masker's DisposableEffect so that leaving composition, or a change of
 * lifecycle owner, undoes what the effect set up.
 */
package com.raltevo.android.tools

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.raltevo.android.tools.plugin.GlassboxExternalPlugin
import java.lang.ref.WeakReference

public class ObserverDisposable
    constructor (
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
        private val key: Int,
        private val viewRef: WeakReference<*>
) : DisposableEffectResult {

    // Removes the observer first so it cannot fire later for this key, then drops the entry and
    // clears the view reference.
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        GlassboxExternalPlugin.glaMonitor?.remove(key)
        viewRef.clear()
    }
}
