/*
 * Keeps the single shared ModeState in a StateFlow and changes it through mode, budget and focus
 * calls. Each call reads the current state, builds a copy with new values and publishes it, so
 * observers always see a whole snapshot. Mode changes set transitionProgress to 0 and
 * completeTransition later sets it to 1. Callers drive the tick methods, and each tick adds one
 * minute to a counter. Entertainment and Focus both fall back to Utility when their limit is
 * reached.
 */
package com.calvelix.os.mode

import com.calvelix.os.ui.theme.OpalMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mode engine: Focus, Utility, Entertainment and Sleep.
 * Focus is user-initiated and ends on its own once the target time is reached.
 * Entertainment falls back to Utility once its budget is used up.
 */
object ModeEngine {

    private val _state = MutableStateFlow(ModeState())
    val state: StateFlow<ModeState> = _state.asStateFlow()

    fun switchTo(mode: OpalMode) {
        _state.value = _state.value.copy(currentMode = mode, transitionProgress = 0f)
    }

    fun completeTransition() {
        _state.value = _state.value.copy(transitionProgress = 1f)
    }

    fun tickEntertainment() {
        val s = _state.value
        if (s.currentMode == OpalMode.ENTERTAINMENT) {
            val newUsed = s.entertainmentUsedMinutes + 1
            _state.value = s.copy(entertainmentUsedMinutes = newUsed)
            // switchTo reads the value just written, so the new used count is kept. With a 60
            // budget and 59 used, this tick reaches 60 and leaves Entertainment, and later ticks
            // then do nothing.
            if (newUsed >= s.entertainmentBudgetMinutes) switchTo(OpalMode.UTILITY)
        }
    }

    fun resetBudget(minutes: Int = 60) {
        // Only the budget counters change; the current mode stays as it is.
        _state.value = _state.value.copy(entertainmentBudgetMinutes = minutes, entertainmentUsedMinutes = 0)
    }

    // ── Per-app budgets ───────────────────────────────────────────────────────

    fun setAppBudget(packageName: String, limitMinutes: Int, category: EntertainmentCategory = EntertainmentCategory.OTHER) {
        val s = _state.value
        val updated = s.appBudgets.toMutableMap()
        // Changing a limit keeps the minutes already used, but the category is always replaced by
        // the argument, so leaving it out sets OTHER.
        val existing = updated[packageName]
        updated[packageName] = AppBudget(
            packageName = packageName,
            limitMinutes = limitMinutes,
            usedMinutes = existing?.usedMinutes ?: 0,
            category = category,
        )
        _state.value = s.copy(appBudgets = updated)
    }

    fun tickAppBudget(packageName: String) {
        val s = _state.value
        // Unknown packages are ignored. Used minutes may go past the limit, and the mode is not
        // changed here.
        val budget = s.appBudgets[packageName] ?: return
        val updated = s.appBudgets.toMutableMap()
        updated[packageName] = budget.copy(usedMinutes = budget.usedMinutes + 1)
        _state.value = s.copy(appBudgets = updated)
    }

    fun getAppBudget(packageName: String): AppBudget? =
        _state.value.appBudgets[packageName]

    fun resetAllAppBudgets() {
        val s = _state.value
        // Limits and categories stay; only the used minutes go back to zero.
        val reset = s.appBudgets.mapValues { (_, b) -> b.copy(usedMinutes = 0) }
        _state.value = s.copy(appBudgets = reset)
    }

    // ── Focus ──────────────────────────────────────────────────────────────────

    fun startFocus(minutes: Int) {
        _state.value = _state.value.copy(
            currentMode = OpalMode.FOCUS,
            transitionProgress = 0f,
            focusStartTime = System.currentTimeMillis(),
            focusTargetMinutes = minutes,
            focusElapsedMinutes = 0,
        )
    }

    fun tickFocus() {
        val s = _state.value
        // A zero target means no timed session, so ticks are ignored.
        if (s.currentMode == OpalMode.FOCUS && s.focusTargetMinutes > 0) {
            val newElapsed = s.focusElapsedMinutes + 1
            // With a 25-minute target and 24 elapsed, this tick reaches 25 and ends the session,
            // and elapsed is reset to 0 instead of being stored.
            if (newElapsed >= s.focusTargetMinutes) {
                endFocus()
            } else {
                _state.value = s.copy(focusElapsedMinutes = newElapsed)
            }
        }
    }

    fun endFocus() {
        // This always returns to Utility, whatever the previous mode was, and clears every focus
        // field.
        _state.value = _state.value.copy(
            currentMode = OpalMode.UTILITY,
            transitionProgress = 0f,
            focusStartTime = 0L,
            focusTargetMinutes = 0,
            focusElapsedMinutes = 0,
        )
    }

    // ── Sleep ──────────────────────────────────────────────────────────────────

    fun enterSleep() {
        _state.value = _state.value.copy(currentMode = OpalMode.SLEEP, transitionProgress = 0f)
    }

    fun wakeUp() {
        // Wake returns to UTILITY
        _state.value = _state.value.copy(currentMode = OpalMode.UTILITY, transitionProgress = 0f)
    }
}
