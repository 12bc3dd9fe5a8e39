/*
 * Turns an untyped controller object into a NavHostController. The wrapper registers itself as
 * that controller's destination listener and passes each destination's route to the
 * NavigationListener given to attach. If the cast fails, navHost stays null and attach only logs
 * an error.
 */
package com.raltevo.android.tools_plugin.navhost

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import com.soltefen.mobile.logging.LogFactory
import com.soltefen.mobile.logging.Logger
import com.raltevo.android.tools_plugin.navigation.NavigationListener

internal class AndroidNavHostWrapper(navHostController: Any) : NavHostWrapper, NavController.OnDestinationChangedListener {
    private var listener: NavigationListener? = null
    private val logger: Logger = LogFactory.getLogger(AndroidNavHostWrapper::class.java)
    private var navHost: NavHostController? = null

    init {
        // A value that is not a NavHostController throws a ClassCastException here, which is
        // caught and logged.
        try {
            navHost = navHostController as NavHostController
        } catch (e: Throwable) {
            logger.log('e', "error initializing NavHost", e)
        }
    }

    /**
     * Unregisters from the controller and drops both references, so later attach calls fail until
     * a new wrapper is made.
     */
    override fun detach() {
        navHost?.removeOnDestinationChangedListener(this)
        navHost = null
        listener = null
    }

    override fun attach(navigationListener: NavigationListener) {
        // navHost not null? Register navigationListener!
        if (navHost == null) {
            logger.log('e', "Something went wrong, couldn't registered Navigation listener")
        } else {
            navHost!!.addOnDestinationChangedListener(this)
            listener = navigationListener
            logger.log('d', "successfully registered Navigation listener")
        }
    }

    /**
     * Routes can be null, and they are passed on as they are. When no listener is set, the event
     * is only logged.
     */
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        listener ?: logger.log('e', "ERROR, attempting to send navigation event on Null listener! ")
        listener?.onRouteChanged(destination.route)
    }
}
