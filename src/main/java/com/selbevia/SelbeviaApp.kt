/*
 * Builds the app's root composable. It opens a preferences DataStore, hands repositories for user
 * preferences, plate images and user avatars to one SelbeviaViewModel, and hosts a NavHost with
 * four routes. The view model's uiState is collected once here and passed down, so every screen
 * reads the same state and reports changes back through view model method references. Home leads
 * to the user and plate managers, and the plate manager leads to an edit screen keyed by plate id;
 * back actions pop the stack.
 */
package com.selbevia

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selbevia.data.repository.LocalPlateImageDataSource
import com.selbevia.data.repository.LocalPlateImageRepository
import com.selbevia.data.repository.LocalUserAvatarDataSource
import com.selbevia.data.repository.LocalUserAvatarRepository
import com.selbevia.data.repository.UserPreferencesRepository
import com.selbevia.ui.screens.home.HomeScreen
import com.selbevia.ui.screens.platemanager.EditPlateScreen
import com.selbevia.ui.screens.platemanager.PlateManagerScreen
import com.selbevia.ui.screens.usermanager.UserManagerScreen

private const val USER_PREFERENCES_NAME = "user_preferences"

/**
 * The preferencesDataStore delegate shares one DataStore instance for this name across the
 * process, which matters because two active DataStores on the same file fail at runtime.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = USER_PREFERENCES_NAME
)

@Composable
fun SelbeviaApp(modifier: Modifier = Modifier) {
    val localContext = LocalContext.current
    // This cast throws unless SelbeviaApp is hosted directly in a ComponentActivity.
    val activity = (localContext as ComponentActivity)
    // The application context is cast to Application because the view model factory takes the
    // Application as its first argument.
    val application = (activity.applicationContext) as Application
    //Initialize Repositories
    val repository = UserPreferencesRepository(activity.dataStore)

    // These data sources and repositories are not remembered, so they are rebuilt on each
    // recomposition. viewModel returns the existing instance for this owner, so only the first set
    // ever reaches the view model.
    val plateImageDataSource = LocalPlateImageDataSource(localContext)
    val plateRepository = LocalPlateImageRepository(plateImageDataSource)

    val userAvatarDataSource = LocalUserAvatarDataSource(localContext)
    val userAvatarRepository = LocalUserAvatarRepository(userAvatarDataSource)

    val viewModel = viewModel<SelbeviaViewModel>(
        factory = SelbeviaViewModelFactory(
            application,
            repository,
            plateRepository,
            userAvatarRepository
        )
    )

    // Each emission of uiState recomposes the NavHost content, so every screen below sees the
    // latest lists.
    val uiState by viewModel.uiState.collectAsState()

    //Navigation
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = Home.route,
        modifier = Modifier
    ) {
        composable(route = Home.route) {
            HomeScreen(
                uiState = uiState,
                onWeightChanged = viewModel::setTotalWeight,
                onMealCountChanged = viewModel::setMealCount,
                onActivePlateChanged = viewModel::setActivePlate,
                onManageUserClick = {
                    navController.navigate(UserManager.route)
                },
                onManagePlateClick = {
                    navController.navigate(PlateManager.route)
                },
                modifier = modifier
            )
        }
        composable(route = UserManager.route) {
            UserManagerScreen(
                userList = uiState.userList.map { it.first },
                ratioMode = uiState.ratioMode,
                onNavigationClicked = {
                    navController.popBackStack()
                },
                onUserRemoved = { user -> viewModel.removeUser(user) },
                onAddOrEditUser = viewModel::editUser,
                onChangeRatioMode = viewModel::changeRatioMode,
                modifier = modifier
            )

        }
        composable(route = PlateManager.route) {
            PlateManagerScreen(
                plateList = uiState.plateList,
                onNavigationClicked = {
                    navController.popBackStack()
                },
                onPlateRemoved = viewModel::removePlate,
                onEditPlateClick = {
                    navController.navigate(EditPlate.route + "/" + it.id)
                },
                onAddPlateClick = {
                    navController.navigate(EditPlate.route + "/")
                },
                onMove = viewModel::reorderPlates,
                modifier = modifier
            )
        }
        // If the plateId argument is missing, the let block is skipped and nothing is drawn for
        // this destination.
        composable(route = EditPlate.route + "/{plateId}") { backStackEntry ->
            backStackEntry.arguments?.getString("plateId")?.let { plateIdStr ->
                val plateToEdit = uiState.plateList.firstOrNull { it.id.toString() == plateIdStr }
                EditPlateScreen(
                    plate = plateToEdit,
                    navigateBack = { navController.popBackStack() },
                    saveAndNavigate = { updatedPlate ->
                        viewModel.editPlate(updatedPlate)
                        navController.popBackStack()
                    },
                    modifier = modifier
                )
            }
        }
    }
}
