/*
 * Draws a plate card: a theme-tinted background image, with the plate's photo, a placeholder icon
 * or an add prompt centred on top, and the plate name underneath. A null plate is what selects the
 * add prompt, so callers pass null to ask for a new plate. PlateCard has no click handling of its
 * own, and PlateCardButton wraps it in a Material button so taps reach onClick.
 */
package com.selbevia.ui.sharedcomponents

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selbevia.R
import com.selbevia.data.Plate

/**
 * Shows a card for a sample plate in the Android Studio preview.
 */
@Preview
@Composable
fun PlatePreview() {
    PlateCard(
        Modifier,
        Plate(
            "Plate 1",
            1.25f
        )
    )
}

/**
 * With the defaults, the button shows the add prompt and a tap does nothing. The caller's modifier
 * sizes the button, while the inner card gets a bare Modifier.
 */
@Composable
fun PlateCardButton(modifier: Modifier = Modifier, plate: Plate? = null, onClick: () -> Unit = {}) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.textButtonColors(),
        contentPadding = PaddingValues(8.dp)
    ) {
        PlateCard(Modifier, plate)
    }
}

@Composable
fun PlateCard(modifier: Modifier, plate: Plate?) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Box draws its children in order, so the background goes first and the photo, icon or
        // prompt is layered centred over it.
        Box(contentAlignment = Alignment.Center) {
            // Tinting with the surface colour at 1dp elevation makes the background follow the
            // theme. At 175dp wide it is wider than the 150dp photo, leaving a 12.5dp margin on
            // each side.
            Image(
                painter = painterResource(R.drawable.plate_background),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(175.dp),
                contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.tint(
                    MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
                )
            )
            // A plate without an image still counts as existing, so it gets a placeholder icon
            // rather than the add prompt.
            if (plate != null) {
                if (plate.imageUri != null) {
                    // Crop fills the 150dp square without distortion, and clip rounds it with the
                    // same medium shape the button uses.
                    AsyncImage(
                        model = plate.imageUri,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(150.dp)
                            .clip(MaterialTheme.shapes.medium)
                    )
                } else {
                    // At 60% opacity the placeholder reads as an absent photo rather than an
                    // action.
                    Icon(
                        painter = painterResource(R.drawable.baseline_image_not_supported_24),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(75.dp)
                            .alpha(0.6f)
                    )
                }


            } else {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        painter = painterResource(android.R.drawable.ic_input_add),
                        contentDescription = null,
                    )

                    Text(
                        stringResource(R.string.add_first_plate),
                        modifier = Modifier.padding(8.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // A null plate gets an empty title, so the name Text stays in the layout without a
        // separate branch.
        val plateTitle: String = plate?.name ?: ""
        Text(
            plateTitle,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
