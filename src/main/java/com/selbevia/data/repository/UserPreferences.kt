/*
 * Holds stored settings. Plates, users and activePlate may be null, while the numeric fields and
 * ratioMode are never null.
 */
package com.selbevia.data.repository

import com.selbevia.RatioMode
import com.selbevia.data.Plate
import com.selbevia.data.User

data class UserPreferences(
    val plates: List<Plate>?,
    val users: List<User>?,
    val mealCount: Int,
    val totalWeight: Float,
    val activePlate: Plate?,
    val ratioMode: RatioMode
)
