/*
 * Renders a plate list screen in Jetpack Compose. On it, stored plates can be reordered by a
 * long-press drag, edited, deleted after a confirmation dialog, or added. The screen keeps only
 * short-lived dialog state. The list and every change to it belong to the caller, through
 * plateList and the callbacks, so a reorder calls onMove and relies on an updated list being
 * passed back in. PlateManagerScreen builds a scaffold with PlateManagerScreenTopBar and an add
 * button. It then shows either an empty-state message or a LazyColumn of PlateCard rows, each
 * wrapped for drag reordering. PlateCard shows a thumbnail or a placeholder, the name, and the
 * weight labelled in grams or ounces.
 */
package com.selbevia.ui.screens.platemanager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.HapticFeedbackConstantsCompat
import androidx.core.view.ViewCompat
import coil.compose.AsyncImage
import com.selbevia.R
import com.selbevia.data.Plate
import com.selbevia.utils.UnitLocale
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

@Composable
fun PlateManagerScreen(
    plateList: List<Plate>,
    modifier: Modifier = Modifier,
    onNavigationClicked: () -> Unit = {},
    onPlateRemoved: (Plate) -> Unit = {},
    onEditPlateClick: (Plate) -> Unit = {},
    onAddPlateClick: () -> Unit = {},
    onMove: (Int, Int) -> Unit = { _, _ -> }
) {
    // Holds the plate awaiting delete confirmation, and null means no dialog is open. Keeping the
    // Plate itself rather than a flag lets the confirm button remove exactly the card whose delete
    // icon was tapped.
    var deleteDialog by remember { mutableStateOf<Plate?>(null) }
    // Set to true only by the info action in the top bar, and cleared by either way of closing the
    // dialog.
    var showInfoDialog by remember { mutableStateOf(false) }

    // The dialog stays up as long as deleteDialog is non-null. Tapping outside it, pressing back
    // or pressing cancel all just clear the state, so onPlateRemoved is never called on those
    // paths.
    if (deleteDialog != null) {
        AlertDialog(
            onDismissRequest = {
                deleteDialog = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteDialog?.let {
                            // The plate is handed to the caller before the state is cleared, and
                            // the let reads a non-null copy of the state, so the callback always
                            // gets a real Plate.
                            onPlateRemoved(it)
                            deleteDialog = null
                        }
                    }
                ) {
                    Text(text = stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        deleteDialog = null
                    }
                ) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.delete_confirm_title))
            },
            text = {
                Text(text = stringResource(R.string.plate_delete_message))
            }
        )
    }

    // Explains the long-press drag gesture, which is otherwise not visible on the cards.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = {
                showInfoDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        showInfoDialog = false
                    }
                ) {
                    Text(text = stringResource(R.string.close))
                }
            },
            title = {
                Text(text = stringResource(R.string.plate))
            },
            text = {
                Text(text = stringResource(R.string.plate_longpress_help))
            }
        )
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            PlateManagerScreenTopBar(onNavigationClicked = onNavigationClicked) {
                // This trailing lambda fills the onInfoClicked parameter of the top bar.
                showInfoDialog = true
            }
        },
        floatingActionButton = {
            Button(
                onClick = onAddPlateClick,
                modifier = Modifier
            ) {
                // The add button keeps no local state and only forwards the click to
                // onAddPlateClick.
                Icon(Icons.Default.Add, "Add Plate")
            }
        }
    ) { innerPadding ->
        if (plateList.isEmpty()) {
            // An empty list shows only this message, so the list and reorder states below are
            // created only while at least one plate exists.
            Text(
                text = stringResource(R.string.no_plate),
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // These states are remembered inside the else branch. If the list becomes empty they
            // are dropped, and they start fresh when plates return.
            val lazyListState = rememberLazyListState()
            val view = LocalView.current
            // Fires for each slot a dragged card passes, with positions as LazyColumn indices. For
            // example, dragging the third card up one slot calls onMove(2, 1). The card only moves
            // on screen once the caller reorders plateList. Each swap also plays a short haptic
            // tick.
            val reorderableLazyListState = rememberReorderableLazyListState(lazyListState) { from, to ->
                onMove(from.index, to.index)
                ViewCompat.performHapticFeedback(
                    view,
                    HapticFeedbackConstantsCompat.SEGMENT_FREQUENT_TICK
                )
            }
            // The paddings stack in order: the scaffold insets first, then 32dp at the bottom and
            // 12dp on each side, which keeps the last card clear of the add button.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(bottom = 32.dp)
                    .padding(horizontal = 12.dp),
                state = lazyListState
            ) {
                // Items are keyed by plate.id, and ReorderableItem uses the same key so the
                // dragged card is matched across recompositions. Ids must be unique, because
                // LazyColumn rejects duplicate keys.
                items(
                    plateList,
                    key = { item -> item.id }
                ) { plate ->
                    ReorderableItem(
                        reorderableLazyListState,
                        key = plate.id
                    ) { isDragging ->
                        PlateCard(
                            modifier = Modifier
                                .longPressDraggableHandle(
                                    onDragStarted = {
                                        ViewCompat.performHapticFeedback(
                                            view,
                                            HapticFeedbackConstantsCompat.GESTURE_START
                                        )
                                    },
                                    onDragStopped = {
                                        ViewCompat.performHapticFeedback(
                                            view,
                                            HapticFeedbackConstantsCompat.GESTURE_END
                                        )
                                    }
                                )
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            plate = plate,
                            onDeleteClick = {
                                deleteDialog = plate
                            },
                            onEditClick = {
                                onEditPlateClick(plate)
                            }
                        )
                    }
                }
            }
        }
    }
}


/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlateManagerScreenTopBar(
    onNavigationClicked: () -> Unit,
    onInfoClicked: () -> Unit
) {
    TopAppBar(
        title = {
            Text(text = stringResource(R.string.plate))
        },
        navigationIcon = {
            IconButton(onClick = onNavigationClicked) {
                // The back arrow only calls onNavigationClicked, leaving the navigation itself to
                // the caller.
                Icon(
                    painter = painterResource(id = R.drawable.outline_arrow_back_24),
                    contentDescription = "Back")
            }
        },
        actions = {
            IconButton(
                onClick = onInfoClicked
            ) {
                // The info action opens the long-press help dialog through onInfoClicked.
                Icon(Icons.Outlined.Info, "info")
            }
        }
    )
}

/**
 * Both a tap anywhere on the card and the edit button call onEditClick, so editing has two entry
 * points. Deleting goes only through the delete button.
 */
@Composable
fun PlateCard(
    modifier: Modifier,
    plate: Plate,
    onDeleteClick: () -> Unit,
    onEditClick: () -> Unit
) {
    Card(
        modifier = modifier,
        elevation = CardDefaults.elevatedCardElevation(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp),
        ),
        onClick = onEditClick
    ) {
        Row(
            modifier = Modifier
                .padding(8.dp)
        ) {
            // With no imageUri, a placeholder icon faded to 60% takes the image's place. Otherwise
            // Coil loads the URI, cropped into a 40dp square with rounded corners. Both branches
            // use the same padding and size, so rows line up.
            if (plate.imageUri == null) {
                Icon(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .padding(end = 16.dp)
                        .size(40.dp)
                        .align(Alignment.CenterVertically)
                        .alpha(0.60f),
                    painter = painterResource(id = R.drawable.baseline_image_not_supported_24),
                    contentDescription = null
                )
            } else {
                AsyncImage(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .padding(end = 16.dp)
                        .size(40.dp)
                        .align(Alignment.CenterVertically)
                        .clip(shape = RoundedCornerShape(8.dp)),
                    model = plate.imageUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop
                )
            }
            // The weight is truncated by toInt, so 12.9 shows as 12. Only UnitLocale.Metric gets
            // the gram label, and any other value gets the ounce label. The stored number is not
            // converted, so the same figure appears under either unit.
            Text(
                text = "${plate.name}\n${
                    if (UnitLocale.default == UnitLocale.Metric) stringResource(R.string.gram, plate.weight.toInt())
                    else stringResource(R.string.ounce, plate.weight.toInt())
                }",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f)
            )
            // A second path to the same onEditClick as the card's own click.
            IconButton(
                modifier = Modifier.align(Alignment.CenterVertically),
                onClick = onEditClick
            ) {
                Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Edit")
            }
            // Deleting here only reports the click. PlateManagerScreen turns it into a pending
            // deleteDialog, so nothing is removed until the user confirms.
            IconButton(
                modifier = Modifier.align(Alignment.CenterVertically),
                onClick = onDeleteClick
            ) {
                Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Delete")
            }
        }
    }
}
