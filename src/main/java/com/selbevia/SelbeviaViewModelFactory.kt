package com.selbevia

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selbevia.data.repository.LocalPlateImageRepository
import com.selbevia.data.repository.LocalUserAvatarRepository
import com.selbevia.data.repository.UserPreferencesRepository

/**
 * Supplies the application and the three repositories SelbeviaViewModel needs, because the default
 * factory cannot pass constructor arguments.
 */
class SelbeviaViewModelFactory(
    private val application: Application,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val localPlateImageRepository: LocalPlateImageRepository,
    private val localUserAvatarRepository: LocalUserAvatarRepository,
) : ViewModelProvider.Factory {
    // Suppress cast warning since this factory only ever
    // returns a SelbeviaViewModel.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass and always builds a new SelbeviaViewModel, so requesting any other
        // ViewModel type from this factory fails with a ClassCastException.
        return SelbeviaViewModel(
            application,
            userPreferencesRepository,
            localPlateImageRepository,
            localUserAvatarRepository,
        ) as T
    }
}
