/*
 * Follows route changes of at most one navigation host. attachNavHost detaches any earlier host,
 * gets a wrapper from ComposeClassLookup, stores the delay and registers this tracker. Each
 * non-null route is then passed to Glassbox.startScreen with that delay.
 */
package com.raltevo.android.tools_plugin.navigation

import com.soltefen.mobile.Glassbox
import com.soltefen.mobile.logging.LogFactory
import com.soltefen.mobile.logging.Logger
import com.raltevo.android.tools_plugin.compose.ComposeClassLookup
import com.raltevo.android.tools_plugin.navhost.NavHostWrapper

/**
 * Attach to NavHost.
 * Only a single NavHost is attached at a time.
 * NavTracker will tell Glassbox on route change
 * using [com.soltefen.mobile.Glassbox.startScreen]
 */
internal class NavTracker : NavigationListener {
    private var navHost: NavHostWrapper? = null
    private val logger: Logger = LogFactory.getLogger(NavTracker::class.java)
    /**
     * Stays at 100 until a wrapper is obtained, because the delay is stored only in that case.
     */
    private var delay: Int = 100

    private fun clearNavHost() {
        navHost?.run {
            detach()
            navHost = null
        }
    }

    override fun onRouteChanged(destinationRoute: String?) {
        // A null route is logged and dropped, so no screen is started for it.
        if (destinationRoute == null) {
            logger.log('s', "Error occured screen name from navHost returned as NULL!")
            return
        }
        Glassbox.startScreen(destinationRoute, delay)
    }

    /**
     * The earlier host is detached even when no new wrapper can be obtained. The method returns
     * true only if a wrapper was obtained.
     */
    fun attachNavHost(navController: Any?, delay: Int): Boolean {
        clearNavHost()
        navHost = ComposeClassLookup.getNavWrapper(navController)
        navHost?.apply {
            this@NavTracker.delay = delay
            attach(this@NavTracker)
        } ?: logger
            .log(
                'e',
                "Couldn't initialize the NavHost listener due to library not being implemented"
            )
        return navHost != null
    }
}
