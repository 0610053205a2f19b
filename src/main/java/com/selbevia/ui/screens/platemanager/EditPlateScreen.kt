/*
 * Keeps a draft of a plate in Compose state and lets the user rename it, type a weight and pick a
 * picture from the camera or the gallery. The draft goes to saveAndNavigate only while it passes
 * isValid. The camera and gallery launchers write their results into the same editedPlate state
 * that the text fields update. Both the system back gesture and the top bar icon go through one
 * handler. It leaves at once when the draft is similar to the starting plate, and otherwise opens
 * a confirm dialog.
 */
package com.selbevia.ui.screens.platemanager

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.selbevia.R
import com.selbevia.data.Plate
import com.selbevia.utils.UnitLocale
import java.io.File

/**
 * Adds a new plate (plate == null) or edits the given one. Saving is possible only while the
 * draft is valid; leaving with unsaved changes asks first.
 */
@Composable
fun EditPlateScreen(
    plate: Plate?,
    navigateBack: () -> Unit,
    saveAndNavigate: (Plate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered without keys, so plate is read only on the first composition, and isSimilarTo
    // always compares the draft against this fixed starting value.
    val original = remember { plate ?: Plate.default() }
    var editedPlate by remember { mutableStateOf(original) }
    // Kept apart from editedPlate.weight so that an empty field can show as empty. An existing
    // plate's weight loses any fraction here: 250.7 shows as 250, while the draft keeps 250.7
    // until the field is edited.
    var weightText by remember { mutableStateOf(if (plate == null) "" else plate.weight.toInt().toString()) }
    var showExitDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Set just before the camera launches and read in the result callback, because TakePicture
    // reports only whether the photo was saved, not where it was saved.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // On a cancelled or failed capture the draft keeps its previous picture.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) editedPlate = editedPlate.copy(imageUri = cameraUri)
    }
    // GetContent gives null when the user backs out of the picker, which leaves the picture as it
    // was.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) editedPlate = editedPlate.copy(imageUri = uri)
    }

    // Shared by the system back handler and the top bar icon, so both apply the same
    // unsaved-changes check.
    val onBack = { if (editedPlate.isSimilarTo(original)) navigateBack() else showExitDialog = true }
    BackHandler(onBack = onBack)

    if (showExitDialog) {
        // Exit leaves through navigateBack and drops the draft. Dismissing the dialog or pressing
        // Cancel only hides it, and editing goes on.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(onClick = navigateBack) { Text(stringResource(R.string.exit)) }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.are_you_sure)) },
            text = { Text(stringResource(R.string.modifications_won_t_be_saved)) },
        )
    }

    // The title picks add or edit wording from whether plate was null. Done is enabled only while
    // editedPlate.isValid() holds, so an invalid draft never reaches saveAndNavigate.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (plate == null) R.string.add_plate_title else R.string.edit_plate)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.outline_arrow_back_24),
                            contentDescription = stringResource(R.string.go_back),
                        )
                    }
                },
                actions = {
                    TextButton(onClick = { saveAndNavigate(editedPlate) }, enabled = editedPlate.isValid()) {
                        Text(stringResource(R.string.done))
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shared by the placeholder icon and the picture, so both fill the same 150 dp rounded
            // box.
            val imageModifier = Modifier
                .size(150.dp)
                .clip(MaterialTheme.shapes.medium)
            // Shows a dimmed placeholder while there is no picture. Otherwise AsyncImage loads the
            // URI and crops it to fill the square.
            if (editedPlate.imageUri == null) {
                Icon(
                    painter = painterResource(R.drawable.baseline_image_not_supported_24),
                    contentDescription = stringResource(R.string.plate_image),
                    modifier = imageModifier.alpha(0.6f),
                )
            } else {
                AsyncImage(
                    model = editedPlate.imageUri,
                    contentDescription = stringResource(R.string.plate_image),
                    modifier = imageModifier,
                    contentScale = ContentScale.Crop,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each shot gets a new cache file named after the current time in milliseconds.
                // The file is exposed through the app's FileProvider authority so that the camera
                // app can write into it.
                OutlinedButton(onClick = {
                    val file = File(context.cacheDir, "${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    cameraUri = uri
                    cameraLauncher.launch(uri)
                }) {
                    Icon(painterResource(R.drawable.baseline_camera_alt_24), contentDescription = null)
                    Text(stringResource(R.string.image_from_camera), Modifier.padding(start = 8.dp))
                }
                OutlinedButton(onClick = { galleryLauncher.launch("image/*") }) {
                    Icon(painterResource(R.drawable.baseline_collections_24), contentDescription = null)
                    Text(stringResource(R.string.image_from_gallery), Modifier.padding(start = 8.dp))
                }
            }
            // The blank check comes first, so a name of only spaces gets the empty message
            // whatever its length. Both messages get MAX_LENGTH as a format argument. With no
            // error, supportingText is null and no helper row shows.
            val nameError = when {
                editedPlate.name.isBlank() -> R.string.plate_name_empty
                editedPlate.name.length > Plate.MAX_LENGTH -> R.string.plate_name_too_long
                else -> null
            }
            TextField(
                value = editedPlate.name,
                onValueChange = { editedPlate = editedPlate.copy(name = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.plate_name)) },
                supportingText = nameError?.let { { Text(stringResource(it, Plate.MAX_LENGTH)) } },
                isError = nameError != null,
                singleLine = true,
            )
            // UnitLocale.default is read from the device locale on every recomposition. Only the
            // label changes; the number is stored as typed, with no conversion.
            val unit = stringResource(if (UnitLocale.default == UnitLocale.Metric) R.string.gram_unit else R.string.ounce_unit)
            // Only digits are kept, so typing a1b2 leaves 12 in the field and a weight of 12.
            // Clearing the field stores weight 0 with empty text. When the digits don't fit an
            // Int, as with 99999999999, the lambda returns before either state changes, so the
            // field keeps its last text.
            TextField(
                value = weightText,
                onValueChange = { text ->
                    val digits = text.filter { it.isDigit() }
                    // Digits past what an Int holds are dropped, as in the total weight dialog.
                    val weight = if (digits.isEmpty()) 0 else digits.toIntOrNull() ?: return@TextField
                    weightText = digits
                    editedPlate = editedPlate.copy(weight = weight.toFloat())
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.plate_weight_with_unit, unit)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}
