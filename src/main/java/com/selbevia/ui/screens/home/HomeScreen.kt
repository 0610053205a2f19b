/*
 * Builds the home screen from a single UiState and sends every user action back out through the
 * caller's lambdas. The only state kept here is local UI state: whether each dialog or the
 * overflow menu is open, and the number being edited inside a dialog. HomeScreen lays out a top
 * bar, a weight indicator, a plate carousel and a rounded surface with the portion summary and one
 * card per user. Each dialog is composed only while HomeScreen's matching flag is true. Submitting
 * forwards the value and then clears the flag, while cancelling only clears it.
 */
package com.selbevia.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.selbevia.R
import com.selbevia.UiState
import com.selbevia.data.Plate
import com.selbevia.utils.UnitLocale

/**
 * Tapping the weight indicator or the portion header opens a dialog. The plate carousel, user
 * cards and menu items call the navigation or selection callbacks directly.
 */
@Composable
fun HomeScreen(
    uiState: UiState,
    onWeightChanged: (Float) -> Unit,
    onMealCountChanged: (Int) -> Unit,
    onActivePlateChanged: (Plate) -> Unit,
    onManageUserClick: () -> Unit,
    onManagePlateClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses remember rather than rememberSaveable, so an open dialog closes when the activity is
    // recreated.
    var showChangeWeightDialog by remember { mutableStateOf(false) }
    if (showChangeWeightDialog) {
        // The dialog enters composition only while the flag is true, so its remembered draft value
        // is seeded again from the current uiState.totalWeight each time it opens.
        ChangeWeightDialog(
            weight = uiState.totalWeight,
            onDismiss = { showChangeWeightDialog = false },
            onWeightChanged = {
                onWeightChanged(it)
                showChangeWeightDialog = false
            },
        )
    }

    // Same open, submit and close pattern as the weight dialog above, but for the number of meals.
    var showChangeMealCountDialog by remember { mutableStateOf(false) }
    if (showChangeMealCountDialog) {
        ChangeMealCountDialog(
            mealCount = uiState.mealCount,
            onDismiss = { showChangeMealCountDialog = false },
            onMealCountChanged = {
                onMealCountChanged(it)
                showChangeMealCountDialog = false
            },
        )
    }

    // With zero contentWindowInsets the Scaffold adds no system bar insets, so innerPadding only
    // makes room for the top bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            SelbeviaTopAppBar(
                onManageUserClick = onManageUserClick,
                onManagePlateClick = onManagePlateClick,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Clicking only sets the flag; the dialog composed above then appears on the next
            // recomposition.
            WeightIndicator(
                modifier = Modifier.padding(horizontal = 8.dp),
                totalWeight = uiState.totalWeight,
                onClick = { showChangeWeightDialog = true },
            )
            // indexOf returns -1 when activePlate is not in plateList, for example when the list
            // is empty, and that -1 is passed to the carousel as is.
            PlateCarousel(
                modifier = Modifier.padding(vertical = 32.dp),
                plateList = uiState.plateList,
                onSelectedPlate = onActivePlateChanged,
                initialIndex = uiState.plateList.indexOf(uiState.activePlate),
                onManagePlateClick = onManagePlateClick,
            )
            Surface(
                shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
                tonalElevation = 1.dp,
                shadowElevation = 1.dp,
            ) {
                // Receives a lambda that sets the flag rather than the flag itself, so the dialog
                // state stays in HomeScreen.
                HomeScreenSurfaceContent(
                    state = uiState,
                    onManageUserClick = onManageUserClick,
                    showChangeMealCountDialog = { showChangeMealCountDialog = true },
                )
            }
        }
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelbeviaTopAppBar(
    onManageUserClick: () -> Unit,
    onManagePlateClick: () -> Unit,
) {
    // The showMenu flag is remembered inside the actions slot, so the menu's open state belongs to
    // the top bar alone.
    TopAppBar(
        title = { Text(text = stringResource(R.string.app_name)) },
        actions = {
            var showMenu by remember { mutableStateOf(false) }
            IconButton(
                onClick = { showMenu = true },
            ) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = stringResource(R.string.more_options_content_description),
                )
            }
            if (showMenu) {
                // The menu exists only while showMenu is true, which is why expanded can be the
                // constant true. Dismissing it removes it from composition.
                DropdownMenu(
                    expanded = true,
                    onDismissRequest = { showMenu = false },
                ) {
                    // closeMenu is passed down so that choosing an item also hides the menu.
                    SelbeviaTopAppBarMenu(
                        onManageUserClick = onManageUserClick,
                        onManagePlateClick = onManagePlateClick,
                        closeMenu = { showMenu = false },
                    )
                }
            }
        },
    )
}

/**
 * Edits a draft meal count in dialog-local state and passes it to onMealCountChanged only when OK
 * is pressed with a value above zero.
 */
@Composable
fun ChangeMealCountDialog(
    mealCount: Int,
    onDismiss: () -> Unit,
    onMealCountChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Value edited in the dialog until it is submitted.
    var mealCountIntermediate by remember { mutableIntStateOf(mealCount) }
    // Used to determine if we should allow the user to submit a new meal count value
    val submitMealCountButtonEnabled = mealCountIntermediate > 0
    // Starts with the cursor at the end of the text. For example, a meal count of 12 gives "12"
    // and TextRange(2).
    var textFieldSelection by remember { mutableStateOf(TextRange(mealCountIntermediate.toString().length)) }
    AlertDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            Button(
                enabled = submitMealCountButtonEnabled,
                onClick = { onMealCountChanged(mealCountIntermediate) },
            ) {
                Text(stringResource(R.string.ok_button_caption))
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(
                onClick = { onDismiss() },
            ) {
                Text(stringResource(R.string.cancel_button_caption))
            }
        },
        title = {
            Text(stringResource(R.string.dialog_change_meal_count_title))
        },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    text = stringResource(R.string.change_meal_count_description),
                )
                // Keep the cursor after the digit when the field shows 0.
                val text = mealCountIntermediate.toString()
                // An emptied field is stored as 0 and shown as "0". Moving the cursor after that
                // digit means the next key appends to it. Typing 5 then gives "05", which parses
                // to 5, instead of "50" from a cursor at 0.
                if (text == "0") {
                    textFieldSelection = TextRange(1)
                }
                // The field's text is rebuilt from the integer on every composition. Leading zeros
                // and any non-digit characters therefore never stay on screen.
                TextField(
                    value = TextFieldValue(
                        text = text,
                        selection = textFieldSelection,
                    ),
                    onValueChange = { textFieldValue ->
                        val filtered = textFieldValue.text.filter { it.isDigit() }
                        textFieldSelection = textFieldValue.selection
                        mealCountIntermediate = if (filtered.isNotEmpty()) {
                            // toIntOrNull returns null when the digits exceed Int.MAX_VALUE, for
                            // example ten nines. The previous count is then kept, so that
                            // keystroke is effectively ignored.
                            filtered.toIntOrNull() ?: mealCountIntermediate
                        } else {
                            // An empty field becomes 0, which disables the OK button because
                            // submitting needs a value above zero.
                            0
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = mealCountIntermediate < 0,
                    label = { Text(stringResource(R.string.meal_count_input_text_field_hint)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                )
            }
        },
    )
}

/**
 * Works like ChangeMealCountDialog, but the draft is an integer built from a Float. A weight of
 * 250.7 is shown as 250, and pressing OK without editing sends 250.0.
 */
@Composable
fun ChangeWeightDialog(
    weight: Float,
    onDismiss: () -> Unit,
    onWeightChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Value edited in the dialog until it is submitted.
    var totalWeightIntermediate by remember { mutableIntStateOf(weight.toInt()) }
    // Used to determine if we should allow the user to submit a new weight value
    val submitTotalWeightButtonEnabled = totalWeightIntermediate > 0
    // Places the cursor after the last digit of the truncated weight, so 250 gives TextRange(3).
    var textFieldSelection by remember { mutableStateOf(TextRange(totalWeightIntermediate.toString().length)) }
    // Only the dialog's content differs from the meal count dialog; the button enabling, the
    // callbacks and the dismiss handling are the same.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            Button(
                enabled = submitTotalWeightButtonEnabled,
                onClick = { onWeightChanged(totalWeightIntermediate.toFloat()) },
            ) {
                Text(stringResource(R.string.ok_button_caption))
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(
                onClick = { onDismiss() },
            ) {
                Text(stringResource(R.string.cancel_button_caption))
            }
        },
        title = {
            Text(stringResource(R.string.dialog_change_total_weight_title))
        },
        text = {
            val weightUnit = if (UnitLocale.default == UnitLocale.Metric) {
                // Only the unit name in the label depends on UnitLocale.default, grams for Metric
                // and ounces otherwise. The number itself is not converted here.
                stringResource(R.string.gram_unit)
            } else {
                stringResource(R.string.ounce_unit)
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    text = stringResource(R.string.total_weight_description),
                )
                // Keep the cursor after the digit when the field shows 0.
                val text = totalWeightIntermediate.toString()
                // Keeps the cursor after a lone zero, for the same reason as in the meal count
                // dialog.
                if (text == "0") {
                    textFieldSelection = TextRange(1)
                }
                // The label hint is a format string that takes the unit name chosen above as its
                // argument.
                TextField(
                    value = TextFieldValue(
                        text = text,
                        selection = textFieldSelection,
                    ),
                    onValueChange = { textFieldValue ->
                        val filtered = textFieldValue.text.filter { it.isDigit() }
                        textFieldSelection = textFieldValue.selection
                        totalWeightIntermediate = if (filtered.isNotEmpty()) {
                            // On overflow the previous weight is kept, the same way the meal count
                            // dialog handles it.
                            filtered.toIntOrNull() ?: totalWeightIntermediate
                        } else {
                            // Clearing the field gives 0 and disables OK until a positive weight
                            // is typed.
                            0
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = totalWeightIntermediate < 0,
                    label = { Text(String.format(stringResource(R.string.weight_input_text_field_hint), weightUnit)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                )
            }
        },
    )
}

/**
 * The lower part of the home screen: meals x people = portions above one card per user with
 * that user's share and portion weight. Tapping a card opens the user manager.
 */
@Composable
fun HomeScreenSurfaceContent(
    state: UiState,
    onManageUserClick: () -> Unit,
    showChangeMealCountDialog: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The portion count is the product of meals and users, so 3 meals for 4 users shows 12
        // portions. It is 0 whenever the user list is empty.
        PortionHeader(
            mealCount = state.mealCount,
            personCount = state.userList.size,
            portionCount = state.mealCount * state.userList.size,
            onMealCountClicked = showChangeMealCountDialog,
        )
        // Only the visible user cards are composed. Each card opens the user manager rather than
        // editing the user in place.
        LazyColumn {
            // Each entry is destructured as a pair of user and weight, and keyed by the user's id.
            // Lazy lists reject duplicate keys, so every id in userList must be unique.
            items(state.userList, key = { it.first.id }) { (user, weight) ->
                UserCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    user = user,
                    weight = weight,
                    onClick = onManageUserClick,
                )
            }
        }
    }
}

/**
 * Emits the overflow menu's items. Each item runs its navigation callback first and then closes
 * the menu.
 */
@Composable
fun SelbeviaTopAppBarMenu(
    onManageUserClick: () -> Unit,
    onManagePlateClick: () -> Unit,
    closeMenu: () -> Unit,
) {
    // Opens user management. The icon's content description is null because the text already
    // labels the item.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.manage_users)) },
        leadingIcon = { Icon(painterResource(R.drawable.baseline_group_add_24), contentDescription = null) },
        onClick = {
            onManageUserClick()
            closeMenu()
        },
    )
    // Opens plate management. It uses the same callback as the carousel's manage action, so both
    // lead to the same place.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.manage_plates)) },
        leadingIcon = { Icon(painterResource(R.drawable.baseline_library_add_24), contentDescription = null) },
        onClick = {
            onManagePlateClick()
            closeMenu()
        },
    )
}
