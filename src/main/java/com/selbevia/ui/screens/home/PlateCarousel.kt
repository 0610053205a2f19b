package com.selbevia.ui.screens.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.selbevia.data.Plate
import com.selbevia.ui.sharedcomponents.PlateCardButton
import kotlin.math.abs
import kotlin.math.min

@Preview(showBackground = true)
@Composable
fun PlateCarouselPreview() {
    val previewPlateList: List<Plate> = listOf(
        Plate("Plate 1", 1.25f),
        Plate("Plate 2", 2.5f),
        Plate("Plate 3", 5.0f),
        Plate("Plate 4", 10.0f),
        Plate("Plate 5", 20.0f)
    )
    PlateCarousel(
        modifier = Modifier,
        plateList = previewPlateList,
        onSelectedPlate = { _ -> }
    )
}

// Looping carousel of plates
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlateCarousel(
    modifier: Modifier,
    plateList: List<Plate>,
    onSelectedPlate: (Plate) -> Unit,
    initialIndex: Int = 0,
    onManagePlateClick: () -> Unit = { } // Click handler passed to each plate card
) {

    // Keyed on the list's hash so that a list with different contents builds a fresh state and
    // jumps back to the initial plate.
    val pagerState: PagerState = remember(plateList.hashCode()) {
        if (plateList.isEmpty()) {
            // An empty list still gets one page, so a single card with a null plate is shown.
            PagerState(currentPage = 0, pageCount = { 1 })
        } else {
            val loopCount: Int = 500 // Large number to create seemingly infinite scroll
            // Starting mid-range leaves about 250 pages of scroll in each direction before the
            // pager's ends are reached.
            val startIndex: Int = loopCount / 2

            // Shift the starting page so that the plate at 'initialIndex' is shown first
            val remainder: Int = (initialIndex - startIndex) % plateList.size
            val complement: Int = plateList.size - remainder
            // For a zero or negative remainder this always picks the remainder itself. For
            // example, -3 gives initialPage 247, and 247 % 5 = 2, which is the requested plate.
            val offset: Int = if (min(remainder, complement) == remainder) remainder else -complement
            val initialPage: Int = startIndex + offset

            PagerState(
                currentPage = initialPage,
                pageCount = { loopCount }
            )
        }
    }

    // Notify the parent when the user scrolls to a new page, or a new list builds a new state
    LaunchedEffect(pagerState, pagerState.currentPage) {
        // Guards the modulo below against division by zero when there are no plates.
        if (plateList.isNotEmpty()) {
            // Maps the virtual page back to a real plate. Pages 250 and 255 both show plate 0 when
            // there are 5 plates.
            onSelectedPlate(plateList[pagerState.currentPage % plateList.size])
        }
    }

    // A single fling never advances more than two cards.
    val behavior: TargetedFlingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        pagerSnapDistance = PagerSnapDistance.atMost(2)
    )

    // Item width determines size of pager item and visual spacing in carousel
    val itemWidth: Dp = 190.dp
    // Equal side padding keeps the current card centred. On a 390dp-wide screen this is (390 -
    // 190) / 2 = 100dp per side.
    val edgePadding: Dp = (LocalConfiguration.current.screenWidthDp.dp - itemWidth) / 2

    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxWidth().wrapContentHeight(),
        contentPadding = PaddingValues(horizontal = edgePadding),
        flingBehavior = behavior
    ) { page: Int ->

        // Animate cards based on how close they are to the center
        val carouselItemModifier: Modifier = Modifier
            .graphicsLayer {
                // Calculate offset from center (0 = center, 1 = edge)
                val pageOffset: Float = abs(
                    (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
                )

                // Scale effect: center card is larger, edges shrink
                val scale: Float = lerp(
                    start = 0.85f, // Minimum scale for farthest cards
                    stop = 1f,     // Maximum scale for center card
                    fraction = 1f - pageOffset.coerceIn(0f, 1f)
                )
                scaleX = scale
                scaleY = scale

                // Alpha effect: center card is solid, edges fade out
                alpha = lerp(
                    start = 0.5f, // Minimum alpha for farther cards
                    stop = 1f,    // Fully visible for center card
                    fraction = 1f - pageOffset.coerceIn(0f, 1f)
                )
            }

            // Fixed width for all carousel items ensures consistent spacing and visual order
            .width(width = itemWidth)

        // Render the actual card using the modified wrapper
        PlateCardButton(
            modifier = carouselItemModifier,
            plate = if (plateList.isEmpty()) null else plateList[page % plateList.size],
            onClick = onManagePlateClick
        )
    }
}
