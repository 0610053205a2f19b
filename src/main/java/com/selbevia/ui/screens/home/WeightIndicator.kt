/*
 * Shows a total weight as a centered label above a large, bold, tappable number, formatted with
 * the gram or ounce string depending on UnitLocale.default. Taps on the number go to the caller's
 * onClick. The preview renders it with a sample value.
 */
package com.selbevia.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.R
import com.selbevia.utils.UnitLocale

@Preview
@Composable
fun WeightIndicatorPreview() {
    // Uses the default no-op onClick and an empty Modifier.
    WeightIndicator(350f)
}

@Composable
fun WeightIndicator(
    totalWeight: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.total_weight),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        // Only the number is clickable; the label above it is plain text.
        TextButton(onClick = onClick, modifier = Modifier.padding(top = 4.dp)) {
            Text(
                if (UnitLocale.default == UnitLocale.Metric) {
                    stringResource(R.string.gram, totalWeight.toInt())
                } else {
                    stringResource(R.string.ounce, totalWeight.toInt())
                },
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 38.sp, fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
