/*
 * Holds the immutable snapshot that ModeEngine publishes. By default the mode is Utility with its
 * transition finished, the entertainment budget is 60 minutes and no focus session or app budgets
 * exist. The derived values turn the minute counters into remaining minutes and progress
 * fractions.
 */
package com.calvelix.os.mode

import com.calvelix.os.ui.theme.OpalMode

data class ModeState(
    val currentMode: OpalMode = OpalMode.UTILITY,
    val entertainmentBudgetMinutes: Int = 60,
    val entertainmentUsedMinutes: Int = 0,
    val transitionProgress: Float = 1f,
    val focusStartTime: Long = 0L,
    val focusTargetMinutes: Int = 0,
    val focusElapsedMinutes: Int = 0,
    // Per-app entertainment budgets
    val appBudgets: Map<String, AppBudget> = emptyMap(),
) {
    val budgetRemaining: Int get() = entertainmentBudgetMinutes - entertainmentUsedMinutes
    /**
     * A zero budget gives 0 instead of dividing by zero.
     */
    val budgetFraction: Float get() = if (entertainmentBudgetMinutes > 0)
        entertainmentUsedMinutes.toFloat() / entertainmentBudgetMinutes else 0f
    val focusRemaining: Int get() = focusTargetMinutes - focusElapsedMinutes
    val focusFraction: Float get() = if (focusTargetMinutes > 0)
        focusElapsedMinutes.toFloat() / focusTargetMinutes else 0f
    /**
     * This needs a positive target as well as the Focus mode, matching the check in tickFocus.
     */
    val isFocusActive: Boolean get() = currentMode == OpalMode.FOCUS && focusTargetMinutes > 0
}
