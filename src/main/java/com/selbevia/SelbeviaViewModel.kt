/*
 * Keeps the screen's state (plates, users, meal count, total weight, active plate and ratio mode)
 * in one StateFlow of UiState and derives each user's share of the food weight from it. On
 * creation it loads saved preferences, seeds default plates and users when none are stored, and
 * publishes the first state with a compare-and-set loop. Private helpers are pure
 * UiState-to-UiState transforms that recompute percentages and then weights. Public methods save a
 * change through the repositories in a coroutine and apply the matching helper to the state.
 * Avatars are stored under the user's name and plate images under the plate id.
 */
package com.selbevia

import android.app.Application
import android.util.Log
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevia.data.Plate
import com.selbevia.data.User
import com.selbevia.data.repository.LocalPlateImageRepository
import com.selbevia.data.repository.LocalUserAvatarRepository
import com.selbevia.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Every public mutator writes its change through the repositories as well as updating _uiState, so
 * each change is both saved and shown.
 */
class SelbeviaViewModel(
    application: Application,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val localPlateImageRepository: LocalPlateImageRepository,
    private val localUserAvatarRepository: LocalUserAvatarRepository
): AndroidViewModel(application) {

    /**
     * Only this class writes the flow; uiState exposes it under the read-only StateFlow type.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState

    init {
        viewModelScope.launch {
            // Retried until the built state is published. If a public method changed _uiState
            // while preferences were being read, compareAndSet fails and the whole fetch and build
            // runs again on the fresh value.
            while (true) {
                // Prefetch current state to compare-and-set later
                val currentState = _uiState.value

                // Also prefetch user preferences
                val prefs = userPreferencesRepository.fetchInitialPreferences()

                // First handle setting up default plates and users if nothing is saved in storage currently
                val plates = prefs.plates ?: defaultPlates().also {
                    userPreferencesRepository.setActivePlate(it.first())
                    userPreferencesRepository.savePlates(it)
                }
                // Default users are saved one by one through addUser, the same call used for a
                // newly added user.
                val users = prefs.users ?: defaultUsers().also {
                    for (user in it) {
                        userPreferencesRepository.addUser(user)
                    }
                }

                val mealCount = prefs.mealCount
                // Every weight starts at 0F; updateWeight fills them in once updatePercentage has
                // set each effectiveRatio.
                val userList = users.map { it to 0F }
                // The saved active plate is matched by id, as edits and removals match plates, so a
                // removed one is not used.
                val activePlate = plates.firstOrNull { it.id == prefs.activePlate?.id } ?: plates.firstOrNull()
                val totalWeight = prefs.totalWeight
                val ratioMode = prefs.ratioMode

                val newState = UiState(plates, mealCount, userList, activePlate, totalWeight, ratioMode)
                // Percentages must come before weights, since updateWeight reads effectiveRatio.
                // currentState was read before the suspending fetch, so the set succeeds only when
                // nothing changed in between.
                if (_uiState.compareAndSet(currentState, updateWeight(updatePercentage(newState)))) {
                    // Only after a successful publish, users still without an image get an avatar
                    // fetched by name in the background. Each fetch that yields a uri is saved and
                    // merged into the state by id.
                    for (user in _uiState.value.userList.map { it.first }) {
                        if (user.imageUri == null) {
                            Log.w(TAG, "User ($user) image is null")
                            viewModelScope.launch(Dispatchers.IO) {
                                // A null result leaves the user without an image and changes
                                // nothing.
                                val imageUri = localUserAvatarRepository.fetchAndSaveUserImage(user.name) ?: return@launch
                                val newUser = user.copy(imageUri = imageUri)
                                userPreferencesRepository.editUser(newUser)
                                // Back on Main, the edit is retried against the latest value, so
                                // state changes made during the fetch are kept rather than
                                // overwritten.
                                withContext(Dispatchers.Main) {
                                    while (true) {
                                        val stateValue = _uiState.value
                                        val nextState = editUser(stateValue, newUser)
                                        if (_uiState.compareAndSet(stateValue, nextState)) break
                                    }
                                }
                            }
                        }
                    }
                    break
                }
            }
        }
    }

    private fun changeRatioMode(state: UiState, ratioMode: RatioMode): UiState {
        val userList = state.userList.map {
            it.first.copy(desiredRatio = when (ratioMode) {
                // -1 marks a user with no custom amount, so in AMOUNT mode everyone first shares
                // the remaining percentage evenly; in PARTS every user gets one part, which also
                // splits evenly. Weights are reset to 0F and recomputed.
                RatioMode.EQUALLY, RatioMode.AMOUNT -> -1
                RatioMode.PARTS -> 1
            }) to 0F
        }
        return updateWeight(updatePercentage(state.copy(userList = userList, ratioMode = ratioMode)))
    }

    /**
     * Meal count, like total weight below, enters only calculateWeight, so percentages are not
     * recomputed.
     */
    private fun setMealCount(state: UiState, mealCount: Int): UiState {
        return updateWeight(state.copy(mealCount = mealCount))
    }

    private fun setTotalWeight(state: UiState, totalWeight: Float): UiState {
        return updateWeight(state.copy(totalWeight = totalWeight))
    }

    /**
     * No weights are recomputed, since adding a plate leaves the active plate as it is.
     */
    private fun addPlate(state: UiState, plate: Plate): UiState {
        val newPlateList = state.plateList + plate
        return state.copy(plateList = newPlateList)
    }

    private fun removePlate(state: UiState, plate: Plate): UiState {
        // List minus removes only the first element equal to plate, by equality rather than by id.
        val newPlateList = state.plateList - plate
        // A removed active plate no longer takes its weight off the total.
        val activePlate = state.activePlate?.takeIf { it.id != plate.id }
        return updateWeight(state.copy(plateList = newPlateList, activePlate = activePlate))
    }

    private fun editPlate(state: UiState, plate: Plate): UiState {
        val newPlateList = state.plateList.map {
            if (it.id == plate.id) plate else it
        }
        // The active plate is a copy too, so an edit to it also changes the weight subtracted.
        val activePlate = if (state.activePlate?.id == plate.id) plate else state.activePlate
        return updateWeight(state.copy(plateList = newPlateList, activePlate = activePlate))
    }

    private fun setActivePlate(state: UiState, plate: Plate): UiState {
        // The plate passed in becomes active as given; it is not looked up in plateList.
        return updateWeight(state.copy(activePlate = plate))
    }

    private fun containsUser(state: UiState, user: User): Boolean {
        // Compares the whole User with ==, unlike editUser, which matches by id.
        return state.userList.any { it.first == user }
    }

    private fun containsUser(state: UiState, name: String): Boolean {
        return state.userList.any { it.first.name == name }
    }

    private fun addUser(state: UiState, user: User): UiState {
        val newUsers = state.userList + (user to 0F)
        return updateWeight(updatePercentage(state.copy(userList = newUsers)))
    }

    private fun removeUser(state: UiState, user: User): UiState {
        // Removes by == on the User, not by id.
        val newUserList = state.userList.filter { it.first != user }
        return updateWeight(updatePercentage(state.copy(userList = newUserList)))
    }

    /**
     * Users are matched by id. Only name, desiredRatio and imageUri are taken from the argument,
     * so the stored id and other fields stay. Every weight is reset to 0F and recomputed after the
     * percentages.
     */
    private fun editUser(state: UiState, user: User): UiState {
        val newUsers = state.userList.map { u ->
            val editedUser = if (u.first.id == user.id) u.first.copy(
                name = user.name,
                desiredRatio = user.desiredRatio,
                imageUri = user.imageUri
            ) else u.first
            editedUser to 0F
        }
        return updateWeight(updatePercentage(state.copy(userList = newUsers)))
    }

    /**
     * Sets each user's effectiveRatio as an integer percentage from desiredRatio and the mode.
     * Integer division means shares can sum to less than 100. Weights (second) are carried through
     * unchanged.
     */
    private fun updatePercentage(state: UiState): UiState {
        val mode = state.ratioMode
        val newUserList = state.userList.map { u ->
            val percentage = when (mode) {
                // EQUALLY: 3 users give 100 / 3 = 33 each.
                RatioMode.EQUALLY -> 100 / state.userList.size
                // AMOUNT: a desiredRatio other than -1 is taken as the user's percentage, and
                // users with -1 split what is left. With ratios 30, -1, -1 the custom total is 30,
                // so 70 remains and each -1 user gets 35. A custom total above 100 is capped,
                // which leaves 0 for the rest.
                RatioMode.AMOUNT -> if (u.first.desiredRatio != -1) u.first.desiredRatio else run {
                    val totalAmountCustom = state.userList.sumOf { if (it.first.desiredRatio != -1) it.first.desiredRatio else 0 }
                    val remainingPercentage = 100 - totalAmountCustom.coerceAtMost(100)
                    remainingPercentage / state.userList.count { it.first.desiredRatio == -1 }
                }
                // PARTS: each user's parts over the sum of all parts; ratios 1, 2, 1 give 25, 50
                // and 25.
                RatioMode.PARTS -> {
                    val totalParts = state.userList.sumOf { it.first.desiredRatio }
                    u.first.desiredRatio * 100 / totalParts
                }
            }
            u.first.copy(effectiveRatio = percentage) to u.second
        }
        return state.copy(userList = newUserList)
    }

    /**
     * Recomputes every user's weight from the current effectiveRatio, total weight, meal count and
     * active plate. With no active plate, nothing is subtracted.
     */
    private fun updateWeight(state: UiState): UiState {
        val newUserList = state.userList.map { u ->
            val userRatio = u.first.effectiveRatio
            val userWeight = calculateWeight(state.totalWeight, state.activePlate?.weight ?: 0F, userRatio, state.mealCount)
            u.first to userWeight
        }
        return state.copy(userList = newUserList)
    }

    private fun calculateWeight(
        totalWeight: Float,
        plateWeight: Float,
        userPercentage: Int,
        mealCount: Int
    ): Float {
        // The arithmetic stays in Float once totalWeight - plateWeight is taken. Total 1000, plate
        // 250, 50 percent and 3 meals give 750 * 50 / 100 / 3 = 125.0 per meal.
        return (totalWeight - plateWeight) * userPercentage / 100 / mealCount
    }

    private fun defaultPlates(): List<Plate> {
        val resourceIds = listOf(
            R.drawable.default_plate_1,
            R.drawable.default_plate_2,
            R.drawable.default_plate_3
        )

        val appContext = getApplication<Application>().applicationContext
        // Plates are named with their 1-based index and weigh 250, 500 and 750. Their images point
        // at bundled drawables through android.resource uris.
        return resourceIds.mapIndexed { index, resId ->
            Plate(
                name = appContext.getString(R.string.default_plate, (index + 1).toString()),
                weight = ((index + 1) * 250F),
                imageUri = "android.resource://${appContext.packageName}/$resId".toUri(),
            )
        }
    }

    /**
     * Both default users get a bundled drawable as avatar, so their imageUri is set and the
     * start-up avatar fetch skips them.
     */
    private fun defaultUsers(): List<User> {
        val appContext = getApplication<Application>().applicationContext
        return listOf(
            run {
                val userName = appContext.getString(R.string.default_user_1)
                val userImageUri = "android.resource://${appContext.packageName}/${R.drawable.default_user_rachel}".toUri()
                User(
                    name = userName,
                    imageUri = userImageUri
                )
            },
            run {
                val userName = appContext.getString(R.string.default_user_2)
                val userImageUri = "android.resource://${appContext.packageName}/${R.drawable.default_user_michael}".toUri()
                User(
                    name = userName,
                    imageUri = userImageUri
                )
            }
        )
    }

    /**
     * The launched write does not hold back the state change, which is applied at once.
     */
    fun setMealCount(mealCount: Int) {
        viewModelScope.launch {
            userPreferencesRepository.setMealCount(mealCount)
        }
        _uiState.update { setMealCount(it, mealCount) }
    }

    /**
     * Duplicates by == are rejected. The user is shown at once with whatever image it has. An
     * avatar fetched by name then replaces the image in both storage and state, using the same
     * retry loop as at start.
     */
    private fun addUser(user: User) {
        if (containsUser(_uiState.value, user)) {
            Log.e(TAG, "User already exists")
            return
        }

        viewModelScope.launch {
            userPreferencesRepository.addUser(user)
        }
        _uiState.update { addUser(it, user) }

        viewModelScope.launch(Dispatchers.IO) {
            val imageUri = localUserAvatarRepository.fetchAndSaveUserImage(user.name) ?: return@launch
            val newUser = user.copy(imageUri = imageUri)
            userPreferencesRepository.editUser(newUser)
            withContext(Dispatchers.Main) {
                while (true) {
                    val state = _uiState.value
                    val nextState = editUser(state, newUser)
                    if (_uiState.compareAndSet(state, nextState)) break
                }
            }
        }
    }

    /**
     * Only users present by == are removed, and their avatar, stored under their name, is deleted
     * with them.
     */
    fun removeUser(user: User) {
        if (!containsUser(_uiState.value, user)) {
            Log.e(TAG, "User does not exist")
            return
        }

        viewModelScope.launch {
            userPreferencesRepository.removeUser(user)
            localUserAvatarRepository.deleteUserAvatar(user.name)
        }
        _uiState.update { removeUser(it, user) }
    }

    fun editUser(user: User) {
        // An id not in the list falls through to addUser, so editing an unknown user adds it.
        val oldUser = _uiState.value.userList.firstOrNull { it.first.id == user.id }?.first ?: run {
            Log.e(TAG, "User does not exist")
            addUser(user)
            return
        }
        viewModelScope.launch {
            userPreferencesRepository.editUser(user)
        }
        _uiState.update { updateWeight(updatePercentage(editUser(it, user))) }

        // If the user name changed, proactively set avatar to match new name
        if (oldUser.name != user.name) {
            viewModelScope.launch(Dispatchers.IO) {
                // The avatar stored under the old name is deleted before one is fetched for the
                // new name; if none comes, the user is left without an avatar.
                localUserAvatarRepository.deleteUserAvatar(oldUser.name)
                val newImageUri = localUserAvatarRepository.fetchAndSaveUserImage(user.name)
                val updated = user.copy(imageUri = newImageUri)
                userPreferencesRepository.editUser(updated)
                withContext(Dispatchers.Main) {
                    while (true) {
                        val state = _uiState.value
                        val next = editUser(state, updated)
                        if (_uiState.compareAndSet(state, next)) break
                    }
                }
            }
        }
    }

    /**
     * The image is first copied into plate storage under the plate id, and the plate is stored
     * with the returned uri, or null if none comes back. The list is saved after the state update,
     * so it includes the new plate.
     */
    fun addPlate(plate: Plate) {
        viewModelScope.launch {
            val newImageUri = plate.imageUri?.let {
                localPlateImageRepository.savePlateImage(plate.id.toString(), it)
            }
            _uiState.update { addPlate(it, plate.copy(imageUri = newImageUri)) }

            userPreferencesRepository.savePlates(_uiState.value.plateList)
        }
    }

    /**
     * State is changed first, so the list saved in the coroutine no longer holds the plate. The
     * image is deleted by plate id.
     */
    fun removePlate(plate: Plate) {
        _uiState.update { removePlate(it, plate) }
        viewModelScope.launch {
            localPlateImageRepository.deletePlateImage(plate.id.toString())
            userPreferencesRepository.savePlates(_uiState.value.plateList)
        }
    }

    /**
     * An id not in the list makes this an addPlate.
     */
    fun editPlate(plate: Plate) {
        val oldPlate = _uiState.value.plateList.firstOrNull { it.id == plate.id } ?: run {
            addPlate(plate)
            return
        }
        viewModelScope.launch {
            // The image is copied again only when its uri changed; an unchanged uri, or the old one
            // when the copy fails, is kept as is.
            val newImageUri = plate.imageUri?.let { uri ->
                if (uri != oldPlate.imageUri) {
                    localPlateImageRepository.savePlateImage(plate.id.toString(), uri) ?: oldPlate.imageUri
                } else uri
            }
            _uiState.update { editPlate(it, plate.copy(imageUri = newImageUri)) }

            // If the edited plate is active, the updated copy is also saved as the active plate,
            // so the stored active plate carries the new fields.
            userPreferencesRepository.savePlates(_uiState.value.plateList)
            _uiState.value.activePlate?.takeIf { it.id == plate.id }?.let { userPreferencesRepository.setActivePlate(it) }
        }
    }

    /**
     * from indexes the list before the move, and to is applied after the removal. With [A, B, C],
     * from 0 to 2 gives [B, C, A]. Weights are not touched, since order does not affect them.
     */
    fun reorderPlates(from: Int, to: Int) {
        if (from == to) return
        val newList = _uiState.value.plateList.toMutableList().apply {
            add(to, removeAt(from))
        }
        _uiState.update { it.copy(plateList = newList) }
        viewModelScope.launch {
            userPreferencesRepository.savePlates(_uiState.value.plateList)
        }
    }

    fun setActivePlate(plate: Plate) {
        // Compared by ==, not by id, so a changed copy of the active plate is set again.
        if (_uiState.value.activePlate == plate) {
            Log.w(TAG, "Plate already active")
            return
        }
        viewModelScope.launch {
            userPreferencesRepository.setActivePlate(plate)
        }
        _uiState.update { setActivePlate(it, plate) }
    }

    fun setTotalWeight(totalWeight: Float) {
        viewModelScope.launch {
            userPreferencesRepository.setTotalWeight(totalWeight)
        }
        _uiState.update { setTotalWeight(it, totalWeight) }
    }

    fun changeRatioMode(ratioMode: RatioMode) {
        viewModelScope.launch {
            userPreferencesRepository.changeRatioMode(ratioMode)
        }
        _uiState.update { changeRatioMode(it, ratioMode) }
        // Every user's reset desiredRatio is written back, reading the state after the update
        // above has applied it.
        viewModelScope.launch {
            _uiState.value.userList.forEach { (user, _) ->
                userPreferencesRepository.editUser(user)
            }
        }
    }

    companion object {
        /**
         * Log tag for this class's warnings and errors.
         */
        private val TAG = SelbeviaViewModel::class.simpleName
    }
}
