/*
 * Gives the host library one plugin object and the Engine behind it. init creates both the first
 * time it is called, getExternalEngine returns that Engine, and getExternalParams reports the
 * class names that ComposeClassLookup can find.
 */
package com.raltevo.android.tools.plugin

import com.soltefen.mobile.Glassbox
import com.soltefen.mobile.external.plugins.ExternalPlugin
import com.soltefen.mobile.processor.ViewInspector
import com.raltevo.android.tools_plugin.compose.ComposeClassLookup
import java.util.HashMap

class GlassboxExternalPlugin private constructor() : ExternalPlugin {

    companion object {
        private var instance: ExternalPlugin? = null
        private var engine: Engine? = null

        /**
         * Synchronized, and every later call returns the same instance.
         */
        @JvmStatic
        @Synchronized
        fun init(): ExternalPlugin {
            if (instance == null) {
                instance = GlassboxExternalPlugin()
                engine = Engine.getInstance()
            }
            return instance!!
        }

        internal val glaMonitor get() = engine
    }

    /**
     * engine is set only in init, so calling this before init throws a NullPointerException.
     */
    override fun getExternalEngine(): Glassbox.ExternalPlatformEngine = engine!!

    /**
     * Each entry is added only when its class lookup returns a class, so the map is empty if
     * neither class is found.
     */
    override fun getExternalParams(): Map<Int, String> {
        return HashMap<Int, String>().also { params ->
            ComposeClassLookup.getActivityClass()?.apply {
                params[ViewInspector.ACTIVITY_CLASS_PARAM] = name
            }
            ComposeClassLookup.getOwnerClass()?.apply {
                params[ViewInspector.OWNER_CLASS_PARAM] = name
            }
        }
    }
}
