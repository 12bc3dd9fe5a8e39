/*
 * Keeps one mask rectangle per integer key. A view whose context is an Activity has its rectangle
 * stored as given. Any other view counts as being in a dialog, and its rectangle is first moved to
 * screen coordinates. Readers get null when nothing is stored.
 */
package com.raltevo.android.tools_plugin.layout

import android.app.Activity
import android.graphics.Rect
import android.view.View
import com.soltefen.mobile.logging.LogFactory

internal class MaskRegistry {
    private val rects: HashMap<Int, Rect> = HashMap()
    companion object {
        private val logger = LogFactory.getLogger(MaskRegistry::class.java)
    }
    /**
     * Shifts parentRect by the view's position on screen and keeps its size. For example, a view
     * at (100, 200) with a rect of (10, 20, 60, 80) gives (110, 220, 160, 280).
     */
    fun toScreenRect(view: View, parentRect: Rect): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        val left = location[0] + parentRect.left
        val top = location[1] + parentRect.top
        val width = parentRect.width()
        val height = parentRect.height()
        return Rect(left, top, left + width, top + height)
    }

    /**
     * Returns the live map itself, or null when it is empty.
     */
    fun getRects(): HashMap<Int, Rect>? {
        return rects.takeIf(HashMap<Int, Rect>::isNotEmpty)
    }

    /**
     * Removing a key that is not present only logs an error.
     */
    fun removeRect(key: Int): Unit {
        when (rects.containsKey(key)) {
            true -> {
                logger.log('d', "removed ExternalPlugin key $key")
                rects.remove(key)
            }
            false -> logger.log('e', "Error key $key on activity map NOT registered")
        }
    }

    /**
     * A null view or a null rect leaves any existing entry for the key unchanged.
     */
    fun putRect(key: Int, view: View?, rect: Rect?) {
        if (view == null) {
            logger.log('d', "View parent of key %s is null!", key)
            return
        }
        if (rect == null) {
            logger.log(
                'd',
                "Rect of view $view is of key $key is NULL! put action is canceled",
                key
            )
            return
        }
        if (!isInDialog(view)) {
            logger.log(
                'd',
                "updating LayoutInfo key: $key rect coordinates: $rect"
            )
            rects[key] = rect
        } else {
            // put the absolute position of the view:
            val updatedRect = toScreenRect(view, rect)
            logger.log(
                'd',
                "updating Dialogs LayoutInfo key: $key rect coordinates (original): $rect, Post converting: $updatedRect"
            )
            rects[key] = updatedRect
        }
    }

    /**
     * Any context that is not an Activity instance counts as a dialog, including a wrapper around
     * an Activity.
     */
    private fun isInDialog(view: View): Boolean {
        return view.context !is Activity
    }
}
