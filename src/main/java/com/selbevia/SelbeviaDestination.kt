package com.selbevia

/** Interface containing all the needed parameters to implement a destination in the app. */
interface SelbeviaDestination {
    /**
     * Route must be unique among destinations, since navigation matches screens by this string.
     */
    val route: String
}
