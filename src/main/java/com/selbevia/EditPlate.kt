/*
 * Singleton navigation destination identified by the route string editPlate.
 */
package com.selbevia

object EditPlate : SelbeviaDestination {
    override val route = "editPlate"
}
