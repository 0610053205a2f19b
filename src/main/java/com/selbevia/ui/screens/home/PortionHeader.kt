/*
 * Draws a one-row header that reads meal count × person count = portion count, with only the meal
 * column clickable. PortionHeader composes the meal and portion columns twice inside a
 * SubcomposeLayout. The first copies are measured freely to find the wider and taller of the two,
 * and the second copies are measured at that shared width so both end columns match. The × and =
 * symbols are stretched to the shared height so they sit at the bottom beside the counts. The five
 * pieces are then placed left to right along the top edge; the three counts are shown as passed,
 * with no product computed here.
 */
package com.selbevia.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.selbevia.R

/**
 * The sample values form a consistent row, 3 × 2 = 6, because PortionHeader displays portionCount
 * as given rather than deriving it.
 */
@Preview
@Composable
fun PortionHeaderPreview() {
    PortionHeader(
        mealCount = 3,
        personCount = 2,
        portionCount = 6
    )
}

/**
 * Shows a label above a bold count inside a TextButton, so a tap anywhere on the column calls
 * onMealCountClicked; the button also adds its own content padding around the column.
 */
@Composable
fun Meal(mealCount: Int, onMealCountClicked: () -> Unit = {}) {
    TextButton(
        onClick = onMealCountClicked,
        modifier = Modifier.wrapContentWidth()
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.meal),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = mealCount.toString(),
                modifier = Modifier.padding(top = 4.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Draws one symbol in a 10 dp column that fills whatever height it gets, with the text pinned to
 * the bottom. The bottom padding equals a TextButton's bottom content padding, so once the parent
 * fixes the height to the tallest column, the symbol lands level with the count line rather than
 * the label.
 */
@Composable
fun Operator(
    operator: String,
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(10.dp)
            .padding(bottom = ButtonDefaults.TextButtonContentPadding.calculateBottomPadding()),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = operator,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * This column is not a button, so it applies TextButton content padding itself to match the Meal
 * column's spacing. IntrinsicSize.Min sizes the column to its wider text, which lets fillMaxWidth
 * center the shorter line.
 */
@Composable
fun Person(personCount: Int) {
    Column(
        modifier = Modifier
            .padding(ButtonDefaults.TextButtonContentPadding)
            .width(IntrinsicSize.Min),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.people),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = personCount.toString(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * Uses the same padding as Person so it lines up with Meal. It has no intrinsic width rule, so its
 * texts only spread across a wider column when the parent measures it at a fixed width.
 */
@Composable
fun Portion(portionCount: Int) {
    Column(
        modifier = Modifier
            .padding(ButtonDefaults.TextButtonContentPadding),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.portions),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = portionCount.toString(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold
            )
        )
    }
}

@Composable
fun PortionHeader(
    mealCount: Int,
    personCount: Int,
    portionCount: Int,
    modifier: Modifier = Modifier,
    onMealCountClicked: () -> Unit = {},
) {
    // The incoming constraints are not read; each child is measured against constraints built
    // here, so the row's size comes only from its content.
    SubcomposeLayout(
        modifier = modifier.fillMaxWidth()
    ) { constraints ->

        val mealTextLayerList = subcompose(1){
            Meal(mealCount, onMealCountClicked)
        }

        // A second copy of the meal column under its own slot key, because a measurable can be
        // measured only once per pass. The first copy gives the natural size, and this one is
        // measured at the shared width. All seven slot keys must stay distinct.
        val mealSelectedList = subcompose(11){
            Meal(mealCount, onMealCountClicked)
        }

        val mealTimesSymbolLayerList = subcompose(2) {
            Operator("×")
        }

        val personTextLayerList = subcompose(3) {
            Person(personCount)
        }

        val portionsSymbolLayerList = subcompose(4) {
            Operator("=")
        }

        val totalPortionsList = subcompose(5) {
            Portion(portionCount)
        }

        // The second portion copy, keyed separately for the same reason as the meal copy.
        val totalSelectedList = subcompose(55){
            Portion(portionCount)
        }


        // Constraints() is unbounded, so each column reports its natural size. maxOf throws on an
        // empty list, so every slot must emit at least one layout node.
        val mealTextLayerPlaceable = mealTextLayerList.map { measurable ->
            measurable.measure(Constraints())
        }

        val totalPortionsPlaceable = totalPortionsList.map { measurable ->
            measurable.measure(Constraints())
        }
        // Meal and portion columns share the larger of their natural sizes
        val mealPortionsWidth =
            maxOf(mealTextLayerPlaceable.maxOf { it.width }, totalPortionsPlaceable.maxOf { it.width })
        val mealPortionsHeight =
            maxOf(mealTextLayerPlaceable.maxOf { it.height }, totalPortionsPlaceable.maxOf { it.height })

        // Fixing both min and max width forces the two end columns to one width; for example,
        // natural widths of 80 and 96 px make both 96 px wide.
        val mealSelectedPlaceable = mealSelectedList.map { measurable ->
            measurable.measure(
                Constraints(
                    minWidth = mealPortionsWidth,
                    maxWidth = mealPortionsWidth,
                )
            )
        }

        // A fixed height bounds Operator's fillMaxHeight, which places the bottom-pinned symbol
        // level with the counts.
        val mealTimesSymbolLayerPlaceable = mealTimesSymbolLayerList.map { measurable ->
            measurable.measure(
                Constraints(
                    minHeight = mealPortionsHeight,
                    maxHeight = mealPortionsHeight,
                )
            )
        }

        // The person column keeps its natural size and is not matched to the end columns.
        val personTextLayerPlaceable = personTextLayerList.map { measurable ->
            measurable.measure(Constraints())
        }

        val portionsSymbolLayerPlaceable = portionsSymbolLayerList.map { measurable ->
            measurable.measure(
                Constraints(
                    minHeight = mealPortionsHeight,
                    maxHeight = mealPortionsHeight
                )
            )
        }

        val totalSelectedPlaceable = totalSelectedList.map { measurable ->
            measurable.measure(
                Constraints(
                    minWidth = mealPortionsWidth,
                    maxWidth = mealPortionsWidth,
                )
            )
        }

        // The row width is the sum of the five widths, with each operator contributing its fixed
        // 10 dp.
        val totalWidth =
            mealSelectedPlaceable.maxOf { it.width } +
                    mealTimesSymbolLayerPlaceable.maxOf { it.width } +
                    personTextLayerPlaceable.maxOf { it.width } +
                    portionsSymbolLayerPlaceable.maxOf { it.width } +
                    totalSelectedPlaceable.maxOf { it.width }

        // The height is the tallest piece, which may be the person column, since only the
        // operators are fixed to mealPortionsHeight.
        val totalHeight =
            maxOf(
                mealSelectedPlaceable.maxOf { it.height },
                mealTimesSymbolLayerPlaceable.maxOf { it.height },
                personTextLayerPlaceable.maxOf { it.height },
                portionsSymbolLayerPlaceable.maxOf { it.height },
                totalSelectedPlaceable.maxOf { it.height })

        // Every piece sits at y = 0, and nextX advances by each piece's width. With a 96 px meal
        // column, × starts at x = 96 and the person column starts at 96 plus the symbol width.
        layout(width = totalWidth, height = totalHeight) {
            mealSelectedPlaceable.forEach { placeable ->
                placeable.place(0, 0)
            }
            var nextX = mealSelectedPlaceable.maxOf { it.width }
            mealTimesSymbolLayerPlaceable.forEach { placeable ->
                placeable.place(nextX, 0)
            }
            nextX += mealTimesSymbolLayerPlaceable.maxOf { it.width }
            personTextLayerPlaceable.forEach { placeable ->
                placeable.place(nextX, 0)
            }
            nextX += personTextLayerPlaceable.maxOf { it.width }
            portionsSymbolLayerPlaceable.forEach { placeable ->
                placeable.place(nextX, 0)
            }
            nextX += portionsSymbolLayerPlaceable.maxOf { it.width }
            totalSelectedPlaceable.forEach { placeable ->
                placeable.place(nextX, 0)
            }
        }
    }
}
