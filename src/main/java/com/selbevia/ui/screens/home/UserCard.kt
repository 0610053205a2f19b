/*
 * Draws one clickable card for a user, laid out as a row with a leading picture, the user's name
 * and a right-hand column with a percentage and a weight. The picture is loaded from the user's
 * image URI, or a dimmed placeholder icon is drawn when that URI is null. The weight is shown in
 * grams or ounces, depending on whether UnitLocale.default is Metric. The preview renders the card
 * with sample data.
 */
package com.selbevia.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selbevia.R
import com.selbevia.data.User
import com.selbevia.utils.UnitLocale
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The preview fixes the width at 300 dp and passes a weight of 350.5, which is displayed as 350
 * because the weight is truncated to an Int before formatting.
 */
@Composable
@Preview
fun UserCardPreview() {
    val user = User("Anaïs", 65)
    UserCard(
        modifier = Modifier
            .padding(8.dp)
            .width(300.dp),
        user = user,
        weight = 350.5f
    )
}

@Composable
fun UserCard(
    modifier: Modifier = Modifier,
    user: User,
    weight: Float, //Weight is a Float -> unit is gram or ounce depending on UnitLocale.default
    onClick: () -> Unit = {}
) {
    // Setting the height to IntrinsicSize.Max gives the card the height of its tallest child, so
    // the fillMaxHeight column below fills that bounded height rather than growing without limit.
    Card(
        onClick = onClick,
        modifier = modifier
            .height(IntrinsicSize.Max),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        ),
        elevation = CardDefaults.elevatedCardElevation()
    ) {
        Row(
            modifier = Modifier
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches use the same padding and 40 dp size, so the name starts at the same
            // position whether or not an image exists.
            if (user.imageUri == null) {
                Icon(
                    painter = painterResource(id = R.drawable.baseline_image_not_supported_24),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 8.dp)
                        .padding(end = 16.dp)
                        .size(40.dp)
                        .alpha(0.6f)
                )
            } else {
                // The stored URI string is URL-decoded as UTF-8 before Coil loads it, so percent
                // escapes such as %20 become literal characters.
                AsyncImage(
                    model = URLDecoder.decode(
                        user.imageUri.toString(),
                        StandardCharsets.UTF_8.toString()
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 8.dp)
                        .padding(end = 16.dp)
                        .size(40.dp)
                        .clip(MaterialTheme.shapes.medium),
                    contentScale = ContentScale.Crop
                )
            }
            // A weight of 1f gives the name all leftover width, which pushes the percentage and
            // weight column to the card's end edge.
            Text(
                text = user.name,
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The column is vertically centered within the full card height, and each text
            // overrides Start with End so both lines align on their right edges.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = R.string.percentage, user.effectiveRatio),
                    modifier = Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Format the weight with its unit
                val weightText = if (UnitLocale.default == UnitLocale.Metric)
                    // Any UnitLocale other than Metric falls to the ounce string, and toInt
                    // truncates toward zero, so 350.9 shows as 350.
                    stringResource(R.string.gram, weight.toInt())
                else
                    stringResource(R.string.ounce, weight.toInt())
                Text(
                    text = weightText,
                    modifier = Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
