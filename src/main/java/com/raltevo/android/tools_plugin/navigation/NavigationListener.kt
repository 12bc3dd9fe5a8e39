/*
 * Callback that receives the new route of a navigation host, which may be null.
 */
package com.raltevo.android.tools_plugin.navigation

interface NavigationListener {
    fun onRouteChanged(destinationRoute: String?)
}
