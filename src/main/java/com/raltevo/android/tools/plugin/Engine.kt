/*
 * Builds a layout tree for a plugin view and keeps the rectangles to be masked. A view is wrapped
 * by ComposeViewUtils, turned into a map by LayoutTreeMapper and, if a View is asked for, rebuilt
 * from that map by VHBuilder. Dialog calls pass in their own start point, while fetchMapTree
 * starts at the bottom of the keyboard overlap rectangle. Mask rectangles are added and removed
 * through put and remove on MaskRegistry, and navigation hosts are handed on to NavTracker.
 */
package com.raltevo.android.tools.plugin

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.soltefen.mobile.external.plugins.ExternalAndroidEngine
import com.raltevo.android.tools_plugin.layout.LayoutTreeMapper
import com.raltevo.android.tools_plugin.layout.MaskRegistry
import com.raltevo.android.tools_plugin.compose.ComposeViewUtils
import com.raltevo.android.tools_plugin.compose.OwnerWrapper
import com.raltevo.android.tools_plugin.navigation.NavTracker
import com.raltevo.android.vhbuildertools.VHBuilder

/**
 * One shared Engine is created lazily by getInstance and holds the navigation tracker, mask
 * registry and tree mapper.
 */
internal class Engine : ExternalAndroidEngine {

    /**
     * getInstance is synchronized, so several threads making the first call still end up with one
     * Engine. The instance is never cleared afterwards.
     */
    companion object {
        private var instance: Engine? = null

        @Synchronized
        fun getInstance(): Engine {
            return instance ?: Engine().also { instance = it }
        }
    }

    private val navTracker = NavTracker()
    private val vhBuilder: VHBuilder = VHBuilder.getInstance()
    internal var maskRegistry = MaskRegistry()
        private set
    internal var treeRenderer = LayoutTreeMapper()
        private set

    /**
     * x is always 0 and y is the bottom of the keyboard overlap rectangle. For example, a
     * rectangle whose bottom is 840 gives Point(0, 840), and no rectangle gives Point(0, 0).
     */
    private fun getKeyboardPoint(anchorView: OwnerWrapper?): Point {
        val rect = ComposeViewUtils.getKeyboardOverlapRect(anchorView)
        return Point(0, rect?.bottom ?: 0)
    }

    private fun getRenderTreeMap(
        parentStartPoint: Point? = null,
        pluginView: View?
    ): Map<String, Any?>? {
        // If no owner wrapper can be made for pluginView, the result is null. Otherwise the inner
        // return leaves getRenderTreeMap with the map from buildMap.
        return ComposeViewUtils.createOwnerWrapper(pluginView)?.run {
            // If parentStartPoint is null then it means we are currently called from fetchMapTree
            // In this case, the start point is taken from the keyboard point
            val effectiveStartPoint = parentStartPoint ?: getKeyboardPoint(this)
            return treeRenderer.buildMap(
                effectiveStartPoint,
                this
            )
        }
    }

    override fun fetchDialogMapTree(
        parentStartPoint: Point?,
        pluginView: View?
    ): Map<String, Any?>? {
        return getRenderTreeMap(parentStartPoint, pluginView)
    }

    override fun fetchDialogPluginTreeView(
        parentStartPoint: Point?,
        pluginView: View?
    ): View? {
        // Builds the map first and then the View from it. A null map gives a null View.
        return mapToPluginTree(fetchDialogMapTree(parentStartPoint, pluginView))
    }

    override fun fetchMapTree(pluginView: View?): Map<String, Any?>? {
        return getRenderTreeMap(pluginView = pluginView)
    }

    override fun fetchPluginTreeView(pluginView: View): View? {
        return mapToPluginTree(fetchMapTree(pluginView))
    }

    /**
     * An empty registry gives null, not an empty list, because getRects returns null when nothing
     * is stored.
     */
    override fun getOnlyGlaMaskingRect(): List<Rect>? = maskRegistry.getRects()?.values?.filterNotNull()?.toList()

    override fun getPluginContainerViewOrNull(targetView: View): View? = ComposeViewUtils.findOwnerView(targetView)

    fun initNavigationListener(navController: Any?, delay: Int): Boolean =
        navTracker.attachNavHost(navController, delay)

    override fun isPluginContainerView(targetView: View?): Boolean = ComposeViewUtils.isComposeView(targetView)

    /**
     * A null map returns null without calling vhBuilder.
     */
    override fun mapToPluginTree(pluginMapTree: Map<String, Any?>?): View? =
        pluginMapTree?.let(vhBuilder::buildFromMap)

    /**
     * Rectangles with a null view or a null rect are dropped inside MaskRegistry.putRect. A key
     * that is already present is overwritten.
     */
    fun put(key: Int, view: View?, rect: Rect?) {
        maskRegistry.putRect(key, view, rect)
    }

    fun remove(key: Int) {
        maskRegistry.removeRect(key)
    }

    /**
     * Turns the tree mapper on or off for every later fetch.
     */
    override fun shouldUseNodeChain(shouldUseNodeChain: Boolean) {
        treeRenderer.setEnabled(shouldUseNodeChain)
    }
}
