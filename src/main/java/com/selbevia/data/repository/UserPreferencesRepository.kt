/*
 * Persists a user's meal-planning preferences in a Preferences DataStore. Plates, users, the
 * active plate and the ratio mode are stored as kotlinx JSON strings, and meal count and weight as
 * plain values. fetchInitialPreferences first migrates plates from the old string-set key, then
 * decodes one snapshot and fills in defaults for absent keys. Each setter runs its own edit
 * transaction, and the user methods rewrite the whole user set by decoding, changing and
 * re-encoding its entries.
 */
package com.selbevia.data.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.selbevia.RatioMode
import com.selbevia.data.Plate
import com.selbevia.data.User
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserPreferencesRepository(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Plates moved from a set of per-plate JSON strings to one JSON list under a new key; users
     * still keep one JSON string per set element.
     */
    private object PreferencesKeys {
        val PLATES_LEGACY = stringSetPreferencesKey("plates")
        val PLATES_V2 = stringPreferencesKey("plates_v2")
        val USERS = stringSetPreferencesKey("users")
        val MEAL_COUNT = intPreferencesKey("meal_count")
        val TOTAL_WEIGHT = floatPreferencesKey("total_weight")
        val ACTIVE_PLATE = stringPreferencesKey("active_plate")
        val RATIO_MODE = stringPreferencesKey("ratio_mode")
    }

    suspend fun fetchInitialPreferences(): UserPreferences {
        // Migration runs before the read so the snapshot never holds plates only under the legacy
        // key.
        migrateLegacyPreferences()

        return dataStore.data
            .first()
            .mapUserPreferences()
    }

    // Moves plates stored as a string set under the old key into a single JSON list.
    private suspend fun migrateLegacyPreferences() {
        dataStore.edit { preferences ->
            val legacy = preferences[PreferencesKeys.PLATES_LEGACY]
            // Once the legacy key is removed, later calls change nothing. A legacy entry that
            // fails to decode throws inside edit, which leaves the stored data unchanged.
            if (legacy != null) {
                val migrated =
                    legacy.map { json ->
                        Json.decodeFromString<Plate>(json)
                    }.toList()
                // This overwrites any list already stored under the new key.
                preferences[PreferencesKeys.PLATES_V2] = Json.encodeToString(migrated)
                preferences.remove(PreferencesKeys.PLATES_LEGACY)
            }
        }
    }

    private fun Preferences.mapUserPreferences(): UserPreferences {
        val platesJson = this[PreferencesKeys.PLATES_V2]
        // Absent keys give null for plates and users, 2 for meal count, 2500f for total weight and
        // EQUALLY for ratio mode.
        val plates =
            platesJson?.let {
                Json.decodeFromString<List<Plate>>(it)
            }
        val users =
            this[PreferencesKeys.USERS]?.map { json ->
                Json.decodeFromString<User>(json)
            }
        val mealCount =
            this[PreferencesKeys.MEAL_COUNT] ?: 2
        val totalWeight =
            this[PreferencesKeys.TOTAL_WEIGHT] ?: 2500f
        val activePlate =
            this[PreferencesKeys.ACTIVE_PLATE]?.let {
                Json.decodeFromString<Plate>(it)
            }
        val ratioMode =
            this[PreferencesKeys.RATIO_MODE]?.let {
                Json.decodeFromString<RatioMode>(it)
            } ?: RatioMode.EQUALLY

        return UserPreferences(
            plates = plates,
            users = users,
            mealCount = mealCount,
            totalWeight = totalWeight,
            activePlate = activePlate,
            ratioMode = ratioMode,
        )
    }

    suspend fun setTotalWeight(totalWeight: Float) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.TOTAL_WEIGHT] = totalWeight
        }
    }

    suspend fun setMealCount(mealCount: Int) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.MEAL_COUNT] = mealCount
        }
    }

    suspend fun savePlates(plates: List<Plate>?) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.PLATES_V2] = Json.encodeToString(plates ?: emptyList())
        }
    }

    suspend fun addUser(user: User) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.USERS] = settings[PreferencesKeys.USERS].orEmpty() + Json.encodeToString(user)
        }
    }

    suspend fun removeUser(user: User) {
        dataStore.edit { settings ->
            val usersOld =
                settings[PreferencesKeys.USERS]?.map { json ->
                    Json.decodeFromString<User>(json)
                } ?: listOf()
            settings[PreferencesKeys.USERS] =
                usersOld.filterNot { it.id == user.id }.map { Json.encodeToString(it) }.toSet()
        }
    }

    suspend fun editUser(user: User) {
        dataStore.edit { settings ->
            val usersOld =
                settings[PreferencesKeys.USERS]?.map {
                    Json.decodeFromString<User>(it)
                } ?: listOf()
            settings[PreferencesKeys.USERS] =
                usersOld.map { userElement ->
                    if (userElement.id == user.id) {
                        Json.encodeToString(user)
                    } else {
                        Json.encodeToString(userElement)
                    }
                }.toSet()
        }
    }

    suspend fun setActivePlate(plate: Plate) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.ACTIVE_PLATE] = Json.encodeToString(plate)
        }
    }

    suspend fun changeRatioMode(ratioMode: RatioMode) {
        dataStore.edit { settings ->
            settings[PreferencesKeys.RATIO_MODE] = Json.encodeToString(ratioMode)
        }
    }

    companion object {
        /**
         * simpleName is nullable, so TAG is a String?.
         */
        private val TAG = UserPreferencesRepository::class.simpleName
    }
}
