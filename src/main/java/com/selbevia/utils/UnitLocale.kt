package com.selbevia.utils

import java.util.Locale

/** The unit system weights are labelled in. */
enum class UnitLocale {
    Metric, Imperial;

    /**
     * Read from the current default locale on every access and never cached.
     */
    companion object {
        /** Imperial in the countries that still use it (US, Liberia, Myanmar), metric elsewhere. */
        val default: UnitLocale
            get() = when (Locale.getDefault().country) {
                "US", "LR", "MM" -> Imperial
                else -> Metric
            }
    }
}
