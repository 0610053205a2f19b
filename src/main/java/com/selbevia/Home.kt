/*
 * Singleton navigation destination whose route string is simply home.
 */
package com.selbevia

object Home : SelbeviaDestination {
    override val route = "home"
}
