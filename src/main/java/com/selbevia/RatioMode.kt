package com.selbevia

/** The three modes of how the ratio of the plate
 * is calculated and the numbers are displayed. */
enum class RatioMode {
    /**
     * EQUALLY is the default mode in UiState.
     */
    EQUALLY, PARTS, AMOUNT,
}
