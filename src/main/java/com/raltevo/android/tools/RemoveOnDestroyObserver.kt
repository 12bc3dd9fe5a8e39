/*
 * Drops its key's entry from glaMonitor when the owner reaches ON_DESTROY and ignores every other
 * lifecycle event.
 */
package com.raltevo.android.tools

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.raltevo.android.tools.plugin.GlassboxExternalPlugin

public class RemoveOnDestroyObserver(private val key: Int): LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                // The same removal also happens in ObserverDisposable.dispose, so either path can
                // clear the entry.
                GlassboxExternalPlugin.glaMonitor?.remove(key)
            }

            else -> Unit
        }

    }
}
