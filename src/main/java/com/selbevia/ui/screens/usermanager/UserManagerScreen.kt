/*
 * Shows a list of users, lets the viewer choose one of three ratio modes (equally, parts, amount),
 * and opens dialogs to add, edit or delete a user. Data comes in only through userList and
 * ratioMode and leaves only through the callbacks, so this screen holds just UI state in
 * remembered MutableStates: which dialog is open and which user is selected. UserManagerScreen
 * draws one UserCard per user, and each card picks PartSelector or AmountSelector by mode. Each
 * selector reports a new desiredRatio, which the screen copies into the user and passes to
 * onAddOrEditUser. In AMOUNT mode, effective ratios that don't sum to 100 send back navigation
 * through ExitDialog, whose exit path resets the mode to EQUALLY.
 */
package com.selbevia.ui.screens.usermanager

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.selbevia.R
import com.selbevia.RatioMode
import com.selbevia.data.User
import kotlin.math.min

/**
 * Maps a RatioMode to its localized label for the dropdown button and its items. The when has no
 * else branch, so adding a RatioMode constant won't compile until it gets a label here.
 */
@Composable
fun getRatioModeString(ratioMode: RatioMode): String {
    return when (ratioMode) {
        RatioMode.EQUALLY -> stringResource(id = R.string.equally)
        RatioMode.PARTS -> stringResource(id = R.string.parts)
        RatioMode.AMOUNT -> stringResource(id = R.string.amount)
    }
}

/**
 * Hosts all dialogs of the screen and decides which one is visible from remembered flags. Each
 * dialog is composed only while its flag is set, so closing a dialog drops its state. The caller
 * owns the list and the mode and must feed updated values back after each callback, because
 * nothing here edits userList itself.
 */
@Composable
fun UserManagerScreen(
    userList: List<User>,
    ratioMode: RatioMode,
    modifier: Modifier = Modifier,
    onNavigationClicked: () -> Unit,
    onUserRemoved: (User) -> Unit,
    onAddOrEditUser: (User) -> Unit,
    onChangeRatioMode: (RatioMode) -> Unit,
) {

    // region Exit Dialog

    val showConfirmExitDialog = remember {
        // Set by the back handler or the top bar arrow only while isError holds; ExitDialog clears
        // it in every case.
        mutableStateOf(false)
    }
    if (showConfirmExitDialog.value) {
        ExitDialog(
            onDismiss = {
                showConfirmExitDialog.value = false
                if (it) {
                    // Reset the ratio mode before leaving
                    onChangeRatioMode(RatioMode.EQUALLY)
                    // The mode reset is sent before navigation, so the caller sees EQUALLY before
                    // it leaves the screen.
                    onNavigationClicked()
                }
            }
        )
    }

    // endregion

    // region Error State for Amount Mode & Back Handling

    val amountSum = if (ratioMode == RatioMode.AMOUNT) {
        // This sums effectiveRatio, not desiredRatio, so users whose desiredRatio is -1 still count
        // with the value that AmountSelector shows for them.
        userList.sumOf { it.effectiveRatio }
    } else {
        // Outside AMOUNT mode the sum is not used, because isError also checks the mode.
        0
    }
    // Example: effective ratios 50, 30 and 20 sum to 100, so there is no error; 50 and 30 sum to
    // 80, which is an error. An empty list in AMOUNT mode sums to 0 and also counts as an error.
    val isError = ratioMode == RatioMode.AMOUNT && amountSum != 100

    // Intercepts the system back press while this screen is composed. It follows the same rule as
    // the top bar arrow, so change both together.
    BackHandler {
        if (isError) {
            showConfirmExitDialog.value = true
        } else {
            onNavigationClicked()
        }
    }

    // endregion

    // region Delete Confirmation Dialog

    val showDeleteConfirmation = remember { mutableStateOf<User?>(null) }
    // Holds the user waiting for delete confirmation; null hides the dialog. Dismissing the dialog
    // or pressing cancel clears it without calling onUserRemoved.
    showDeleteConfirmation.value?.let { user ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onUserRemoved(user)
                    showDeleteConfirmation.value = null
                }) {
                    Text(stringResource(id = R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmation.value = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(id = R.string.delete_user_confirm_title))
            },
            text = {
                Text(stringResource(id = R.string.delete_user_confirm_text))
            }
        )
    }

    // endregion

    // region Info Dialog

    val showInfoDialog = remember { mutableStateOf(false) }
    // Opened only from the top bar info icon, and shares the R.string.equal title with that icon's
    // description.
    if (showInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            confirmButton = {
                Button(onClick = { showInfoDialog.value = false }) {
                    Text(stringResource(id = R.string.confirm))
                }
            },
            title = {
                Text(stringResource(id = R.string.equal))
            },
            text = {
                Text(stringResource(id = R.string.equal_description))
            }
        )
    }

    // endregion

    // region Add/Edit Dialog State

    val showAddOrEditDialog = remember { mutableStateOf(Pair<Boolean, User?>(false, null)) }
    // The first value shows the dialog and the second is the user to edit, where null means a new
    // user. Because the dialog leaves composition when it closes, its remembered draft is rebuilt
    // from this user on each opening.
    if (showAddOrEditDialog.value.first) {
        AddOrEditUserDialog(
            user = showAddOrEditDialog.value.second,
            onDismiss = {
                showAddOrEditDialog.value = Pair(false, null)
            },
            onAddOrEditUser = {
                onAddOrEditUser(it)
                showAddOrEditDialog.value = Pair(false, null)
            },
            userList = userList
        )
    }

    // endregion

    // region Ratio Mode Dropdown State

    val ratioModeDropdownExpanded = remember { mutableStateOf(false) }

    // endregion

    // region Currently Selected User

    val currentSelectedUser = remember { mutableStateOf<User?>(null) }

    // endregion

    // region Available Ratio Modes

    val listOfRatioModes =
        listOf(RatioMode.EQUALLY, RatioMode.PARTS, RatioMode.AMOUNT)

    // endregion

    // region Scaffold

    Scaffold(
        modifier = modifier,
        topBar = {
            UserManagerScreenTopBar(
                onNavigationClicked = {
                    when {
                        // Same decision as the BackHandler above: with a bad AMOUNT sum the viewer
                        // must confirm leaving first.
                        isError ->
                            showConfirmExitDialog.value = true

                        else ->
                            onNavigationClicked()
                    }
                },
                onInfoClicked = {
                    showInfoDialog.value = true
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                showAddOrEditDialog.value = Pair(true, null)
            }) {
                // The FAB always opens the dialog in add mode, as it sets Pair(true, null).
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = stringResource(id = R.string.add_user_title)
                )
            }
        }
    ) { contentPadding ->

        // region Main Content

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding)
                .padding(
                    bottom = 32.dp,
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {

            // With no users, only a message is shown, so the ratio mode dropdown is not offered at
            // all.
            if (userList.isEmpty()) {

                Text(
                    text = stringResource(id = R.string.no_user),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.bodyLarge
                )

            } else {

                // The Box anchors the DropdownMenu to the button and aligns both to the end of the
                // Column.
                Box(
                    modifier = Modifier
                        .padding(
                            horizontal = 12.dp,
                        )
                        .align(alignment = Alignment.End),
                    contentAlignment = Alignment.TopStart
                ) {

                    // The button label always shows the current mode passed in, not the dropdown's
                    // state.
                    TextButton(
                        onClick = { ratioModeDropdownExpanded.value = true },
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = getRatioModeString(ratioMode),
                            )

                            Icon(
                                painter = painterResource(id = R.drawable.arrow_drop_down_24px),
                                contentDescription = null
                            )
                        }
                    }

                    // The menu only reports the chosen mode through onChangeRatioMode and closes;
                    // the label changes once the caller passes the new ratioMode back.
                    DropdownMenu(
                        expanded = ratioModeDropdownExpanded.value,
                        onDismissRequest = { ratioModeDropdownExpanded.value = false }
                    ) {

                        // Menu entries appear in the order of listOfRatioModes.
                        listOfRatioModes.forEach { mode ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = getRatioModeString(mode),
                                    )
                                },
                                onClick = {
                                    onChangeRatioMode(mode)
                                    ratioModeDropdownExpanded.value = false
                                },
                            )
                        }
                    }
                }

                // weight(1f) lets the list take the height left under the dropdown, so it scrolls
                // instead of pushing past the Column.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            bottom = 32.dp,
                        )
                        .padding(
                            horizontal = 12.dp,
                        )
                ) {
                    // Items are addressed by index, so every callback below reads the user from
                    // userList at that index.
                    items(count = userList.size)  { index ->
                        UserCard(
                            user = userList[index],
                            ratioMode = ratioMode,
                            onClick = {
                                currentSelectedUser.value = userList[index]
                            },
                            onRatioModified = {
                                onAddOrEditUser(
                                    userList[index].copy(
                                        desiredRatio =
                                            if (ratioMode != RatioMode.EQUALLY) {
                                                // In PARTS and AMOUNT modes the value from the
                                                // selector replaces desiredRatio; for example, the
                                                // PARTS plus button on a user with 2 parts sends 3.
                                                it
                                            } else {
                                                // In EQUALLY mode UserCard shows no selector, and
                                                // any call still keeps the stored desiredRatio.
                                                // After the update, a mode other than AMOUNT clears
                                                // the selection, while AMOUNT leaves it as is.
                                                userList[index].desiredRatio
                                            },
                                    )
                                )
                                if (ratioMode != RatioMode.AMOUNT) currentSelectedUser.value = null
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItem()
                                .padding(vertical = 6.dp),
                            selected = currentSelectedUser.value == userList[index],

                        )

                        // region Dialog for Edit/Delete User
                        if (currentSelectedUser.value == userList[index]) {
                            // The per-user action dialog, shown while the selected user equals
                            // this entry. While isError holds, it can't be closed by an outside
                            // tap or back press and has no cancel button, so only Edit and Delete
                            // remain.
                            AlertDialog(
                                onDismissRequest = {
                                    if (!isError) currentSelectedUser.value = null
                                },
                                title = {
                                    Text(userList[index].name)
                                },
                                properties = DialogProperties(dismissOnBackPress = !isError),
                                confirmButton = {
                                    TextButton({
                                        // Opens the add/edit dialog for this user on top, without
                                        // clearing the selection.
                                        showAddOrEditDialog.value = Pair(true, userList[index])
                                    }) {
                                        Text(stringResource(id = R.string.edit))
                                    }
                                },
                                dismissButton = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        TextButton({
                                            // Only marks the user for deletion; the confirmation
                                            // dialog above calls onUserRemoved.
                                            showDeleteConfirmation.value = userList[index]
                                        }) {
                                            Text(stringResource(id = R.string.delete))
                                        }
                                        // The cancel button is hidden under the same isError rule
                                        // that blocks the other ways of closing this dialog.
                                        if (!isError) {
                                            TextButton({ currentSelectedUser.value = null }) {
                                                Text(stringResource(android.R.string.cancel))
                                            }
                                        }
                                    }
                                }
                            )
                            // endregion
                        }

                    }
                }
            }
        }
            // endregion
    }
    // endregion
}

/**
 * A plain top bar whose back arrow and info icon only forward to the two callbacks; it holds no
 * state and makes no decisions itself.
 */
@Composable
fun UserManagerScreenTopBar(
    onNavigationClicked: () -> Unit,
    onInfoClicked: () -> Unit,
) {
    TopAppBar(
        title = {
            Text(stringResource(R.string.persons))
        },
        navigationIcon = {
            IconButton(onClick = onNavigationClicked) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = stringResource(id = R.string.back),
                )
            }
        },
        actions = {
            IconButton(
                onClick = onInfoClicked
            ) {
                // The description reuses R.string.equal, the same string as the info dialog title.
                Icon(
                    painter = painterResource(R.drawable.info_24px),
                    contentDescription = stringResource(R.string.equal),
                )
            }
        },
    )
}

/**
 * One row per user: an avatar letter, the name, and a ratio control chosen by ratioMode. Tapping
 * the card calls onClick, while the selectors call onRatioModified with the new value, not a
 * change amount. The selected parameter is accepted but is not read in this body.
 */
@Composable
fun UserCard(
    user: User,
    ratioMode: RatioMode,
    onClick: () -> Unit,
    onRatioModified: (Int) -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    Card(
        onClick = { onClick() },
        modifier = modifier,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        ),
        elevation = CardDefaults.elevatedCardElevation()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar appears only when the first word is non-empty. split(" ") returns at least
            // one element, which is "" for an empty name or one starting with a space, so the
            // letter is taken null-safely and no avatar is drawn then.
            user.name.split(" ").getOrNull(0)?.getOrNull(0)?.let { firstLetter ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .drawBehind {
                            // The radius is half the box's smaller side, so the circle fills the
                            // 32 dp box with a 16 dp radius.
                            drawCircle(
                                color = Color.LightGray,
                                radius = size.minDimension / 2
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Char.uppercase() returns a String because some letters uppercase to several
                    // characters; for example, 'ß' gives "SS", and only its first character, 'S',
                    // is shown.
                    firstLetter.uppercase().getOrNull(0)?.let {
                        Text(
                            text = it.toString(),
                        )
                    }
                }
            }

            // The spacer is added even when no avatar is drawn, so the name keeps the same 8 dp
            // gap.
            Spacer(Modifier.width(8.dp))

            // weight(1f) gives the name all space left over, which pushes the selector to the end
            // of the row.
            Text(
                user.name,
                modifier = Modifier
                    .weight(1f),
                style = MaterialTheme.typography.bodyLarge
                    .copy(
                        fontWeight = FontWeight(400)
                    )
            )

            when (ratioMode) {
                RatioMode.EQUALLY -> {
                    // do nothing
                }

                RatioMode.PARTS -> {
                    PartSelector(
                        user.desiredRatio,
                        user.effectiveRatio,
                        onRatioModified
                    )
                }

                RatioMode.AMOUNT -> {
                    // The error flag here belongs to this user alone: it is set when desiredRatio
                    // is -1, meaning no amount of its own, and is separate from the screen-wide
                    // sum check.
                    AmountSelector(user.desiredRatio, user.effectiveRatio, onRatioModified, user.desiredRatio == -1)
                }
            }

        }
    }
}

// region Part Selector

@Composable
fun PartSelector(
    ratio: Int,
    percent: Int,
    onRatioChanged: (Int) -> Unit
) {
    // Shows the part count with the resulting percentage under it, then minus and plus buttons
    // that send ratio - 1 or ratio + 1.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        ) {

        Column(
            modifier = Modifier.padding(
                end = 4.dp
            ),
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = stringResource(R.string.part_ratio, ratio)
            )
            // Setting lineHeight to the font size tightens the percentage line under the part
            // count.
            Text(
                text = stringResource(R.string.percentage, percent),
                style = MaterialTheme.typography.bodyMedium
                    .copy(lineHeight = MaterialTheme.typography.bodyMedium.fontSize)
            )
        }

        // Disabled at 0 or below, so this button never sends a negative count; from 1 it sends 0.
        IconButton(onClick = { onRatioChanged(ratio - 1) }, modifier = Modifier.align(Alignment.CenterVertically), enabled = ratio > 0) {
            Icon(
                painter = painterResource(R.drawable.remove_24px),
                contentDescription = stringResource(R.string.minus),
                modifier = Modifier.padding(
                    20.dp
                ),
            )
        }
        // The plus button has no upper limit.
        IconButton(onClick = { onRatioChanged(ratio + 1) }, modifier = Modifier.align(Alignment.CenterVertically)) {
            Icon(
                Icons.Default.Add,
                contentDescription = stringResource(R.string.add),
            )

        }
    }
}

// endregion

// region Amount Selector

@Composable
fun AmountSelector(
    ratio: Int,
    defaultRatio: Int,
    onRatioChanged: (Int) -> Unit,
    isError: Boolean
) {
    // Remembered without a key, so the cursor position survives changes of ratio. The initial
    // cursor sits at the end of the shown number; for example, ratio -1 with default 25 shows "25"
    // with the cursor at 2.
    val selection =
        remember {
            mutableStateOf(
                TextRange((if (ratio == -1) defaultRatio else ratio).toString().length)
            )
        }
    val modifier = Modifier
        .width(90.dp)
        .height(48.dp)
    // ratio -1 means no amount of its own is set, and the field then shows defaultRatio instead.
    val textStyle = TextStyle(
        fontSize = 16.sp,
    )

    // A ratio of -1 means no amount is set, so the default ratio is shown instead

    if ((if (ratio == -1) defaultRatio else ratio) == 0) {
        // This check runs on every recomposition, so whenever the shown value is 0, the cursor is
        // forced after that digit. Example: clearing the field sends 0, the caller stores it, and
        // the field shows "0" with the cursor at 1.
        selection.value = TextRange(1)
        // set to index 1, because the last number is a 0, index 0 would be before that 0
    }

    // The text always comes from the parameters, so typed input appears only after the caller
    // stores the value sent by onRatioChanged.
    val value = (if (ratio == -1) defaultRatio else ratio).toString()
    val fieldValue = TextFieldValue(value, selection = selection.value)

    // Each edit is reduced to its digits, parsed, and capped at 100 before it is reported; the
    // cursor is kept from the raw edit. Examples: "1a2" becomes 12, "250" becomes 100, and ""
    // becomes 0, so only values from 0 to 100 are sent.
    TextField(
        value = fieldValue,
        onValueChange = { newValue ->
            val number = newValue.text.filter { it.isDigit() }.let {
                if (it.isNotEmpty()) {
                    // digits too long for an Int are above the limit anyway
                    it.toIntOrNull() ?: 100
                } else {
                    0
                }
            }
            selection.value = newValue.selection
            onRatioChanged(min(number, 100))
        },
        modifier = modifier,
        textStyle = textStyle,
        suffix = {
            Text(
                modifier = Modifier.padding(
                    end = 8.dp
                ),
                text = "%",
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
    )
}

// endregion

// region Add Or Edit User Dialog

@Composable
fun AddOrEditUserDialog(
    onAddOrEditUser: (User) -> Unit,
    onDismiss: () -> Unit,
    user: User?,
    userList: List<User>,
    modifier: Modifier = Modifier,
) {
    // The draft starts from the given user, or from User.default() for a new one, and only its
    // name changes, so an edit keeps the user's id and ratios. Validation below runs on every
    // recomposition from this draft.
    val editedUser = remember { mutableStateOf(
        user ?: User.default(),
    ) }

    // Validation States

    val errorDoubleNames = userList.any { it.name == editedUser.value.name && it.id != editedUser.value.id }
    val errorEmptyName = editedUser.value.name.isEmpty()
    // User.MAX_LENGTH here has to match the error_max_20 text shown below.
    val errorMaxLength = editedUser.value.name.length > User.MAX_LENGTH
    // The duplicate check above ignores the entry with the draft's own id, so an edited user may
    // keep its current name. Names are compared exactly, so "Ann" and "ann" count as different.
    val errorState = errorDoubleNames || errorEmptyName || errorMaxLength

    // Confirm is disabled while any error holds. Confirming only reports the draft; the caller
    // closes the dialog and stores the user.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onAddOrEditUser(editedUser.value)
                },
                enabled = !errorState,
            ) {
                Text(stringResource(R.string.confirm))
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(
                text = if (user != null) {
                    // The title depends on whether a user was passed in, not on the draft's
                    // contents.
                    stringResource(R.string.edit_user_title)
                } else {
                    stringResource(R.string.add_user_title)
                }
            )
        },
        text = {
            TextField(
                value = editedUser.value.name,
                onValueChange = {
                    editedUser.value =
                        editedUser.value.copy(
                            name = it,
                        )
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                      Text(stringResource(R.string.name))
                },
                supportingText = {
                    when {
                        // Only one message is shown, in this order of priority: duplicate, then
                        // empty, then too long. The character counter appears only when no error
                        // holds.
                        errorDoubleNames ->
                            Text(stringResource(R.string.double_names))

                        errorEmptyName ->
                            Text(stringResource(R.string.error_empty_name))

                        errorMaxLength ->
                            Text(stringResource(R.string.error_max_20))

                        else ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End
                            ) {
                                // Counts String.length against User.MAX_LENGTH; for example, "Ann"
                                // with a limit of 20 shows "3/20".
                                Text(
                                    "${editedUser.value.name.length}/${User.MAX_LENGTH}",
                                )
                            }
                    }
                },
                isError = errorState,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
            )
        },
    )
}

// endregion

// region Exit Dialog

@Composable
fun ExitDialog(
    onDismiss: (Boolean) -> Unit
) {
    // Reports true only from the Exit button. The cancel button and any other dismissal, such as
    // an outside tap or back press, report false.
    AlertDialog(
        onDismissRequest = {
            onDismiss(false)
        },
        confirmButton = {
            TextButton({ onDismiss(true) }) {
                Text(stringResource(R.string.exit))
            }
        },
        dismissButton = {
            TextButton({ onDismiss(false) }) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.exit_without_save))
        },
        text = {
            Text(stringResource(R.string.exit_without_save_text))
        }
    )
}

// endregion
