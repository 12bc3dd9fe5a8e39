/*
 * Lets a navigation host have a NavigationListener attached and later detached.
 */
package com.raltevo.android.tools_plugin.navhost

import com.raltevo.android.tools_plugin.navigation.NavigationListener

interface NavHostWrapper {
    fun detach()

    fun attach(navigationListener: NavigationListener)
}
