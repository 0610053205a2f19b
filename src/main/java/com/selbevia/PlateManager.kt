package com.selbevia

/** Object used to represent the plate management screen
 * destination in the navigation process. */
object PlateManager : SelbeviaDestination {
    /**
     * Route string used to navigate to the plate management screen.
     */
    override val route = "plateManager"
}
