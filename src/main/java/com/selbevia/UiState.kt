package com.selbevia

import com.selbevia.data.Plate
import com.selbevia.data.User

/** The base UI state class for the app, keeping track of things
 * like the currently selected plate, users and so forth. */
data class UiState(
    val plateList: List<Plate> = listOf(),
    val mealCount: Int = 0,
    val userList: List<Pair<User, Float>> = listOf(),
    val activePlate: Plate? = null,
    val totalWeight: Float = 0f,
    val ratioMode: RatioMode = RatioMode.EQUALLY,
)
