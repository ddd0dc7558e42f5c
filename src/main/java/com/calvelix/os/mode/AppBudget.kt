/*
 * Holds one app's minute limit and minutes used, with its category; the derived values give
 * remaining minutes, used fraction and whether the limit is reached.
 */
package com.calvelix.os.mode

/**
 * Per-app entertainment budget tracking.
 */
data class AppBudget(
    val packageName: String,
    val limitMinutes: Int,
    val usedMinutes: Int = 0,
    val category: EntertainmentCategory = EntertainmentCategory.OTHER,
) {
    val remaining: Int get() = limitMinutes - usedMinutes
    /**
     * A zero limit gives 0 here, but isExhausted is already true, since 0 >= 0.
     */
    val fraction: Float get() = if (limitMinutes > 0) usedMinutes.toFloat() / limitMinutes else 0f
    val isExhausted: Boolean get() = usedMinutes >= limitMinutes
}
