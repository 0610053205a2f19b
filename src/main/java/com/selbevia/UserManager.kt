package com.selbevia

/** Object used to represent the user management screen
 * destination in the navigation process. */
object UserManager : SelbeviaDestination {
    /**
     * Route string used to navigate to the user management screen.
     */
    override val route = "userManager"
}
