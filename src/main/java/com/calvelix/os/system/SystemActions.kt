/*
 * Wraps the lower-level device calls in SystemController and the mode state in ModeEngine into
 * single actions the agent can trigger. Most mode changes first adjust device settings such as Do
 * Not Disturb or brightness, then update ModeEngine, with switchTo as the final step.
 * SystemController calls return quietly when it has no context, so ModeEngine state can still
 * change even if no device setting did.
 */
package com.calvelix.os.system

import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.theme.OpalMode

/**
 * Actionable calls the agent can use to mutate actual system state.
 * Decouples intent parsing from system execution.
 */
object SystemActions {

    // Known entertainment/distraction app package names (extend as needed)
    private val entertainmentApps = listOf(
        "com.twitter.android",
        "com.instagram.android",
        "com.zhiliaoapp.musically",   // TikTok
        "com.google.android.youtube",
        "com.reddit.frontpage",
        "com.snapchat.android",
    )

    fun enterFocusMode() {
        SystemController.setDndMode(true)
        ModeEngine.switchTo(OpalMode.UTILITY) // stays in utility but DND active
    }

    fun exitFocusMode() {
        SystemController.setDndMode(false)
    }

    fun enterEntertainmentMode() {
        ModeEngine.switchTo(OpalMode.ENTERTAINMENT)
    }

    /**
     * Meant to be polled: acts only when the budget is zero or negative and the current mode is
     * ENTERTAINMENT, so in any other mode it does nothing.
     */
    fun enforceEntertainmentBudget() {
        val state = ModeEngine.state.value
        if (state.budgetRemaining <= 0 && state.currentMode == OpalMode.ENTERTAINMENT) {
            // Budget exhausted → revert to utility
            SystemController.goHome()
            // The user is sent to the launcher before the mode switch.
            ModeEngine.switchTo(OpalMode.UTILITY)
        }
    }

    fun killDistraction() {
        // Navigate home as a basic "escape" mechanism
        SystemController.goHome()
    }

    /**
     * Must be called from a coroutine; the work is delegated to RootExecutor.
     */
    suspend fun goGrayscale(enabled: Boolean) {
        RootExecutor.setGrayscale(enabled)
    }

    fun sendMessage(contact: String, message: String): String {
        return SystemController.sendMessage(contact, message)
    }

    fun launchApp(packageName: String): String {
        return SystemController.launchApp(packageName)
    }

    /**
     * Do Not Disturb turns on and the timer starts before the switch to FOCUS.
     */
    fun startFocus(minutes: Int) {
        SystemController.setDndMode(true)
        ModeEngine.startFocus(minutes)
        ModeEngine.switchTo(OpalMode.FOCUS)
    }

    /**
     * Mirrors startFocus in the same order, returning to UTILITY rather than to whatever mode was
     * active before focus.
     */
    fun endFocus() {
        SystemController.setDndMode(false)
        ModeEngine.endFocus()
        ModeEngine.switchTo(OpalMode.UTILITY)
    }

    fun enterSleep() {
        SystemController.setDndMode(true)
        // On the 0–255 scale that SystemController clamps to, 10 is near the minimum.
        SystemController.setScreenBrightness(10)
        ModeEngine.enterSleep()
        ModeEngine.switchTo(OpalMode.SLEEP)
    }

    fun wakeUp() {
        SystemController.setDndMode(false)
        // Sets a fixed mid-scale value of 128 rather than restoring the brightness that was in use
        // before sleep.
        SystemController.setScreenBrightness(128)
        ModeEngine.wakeUp()
        ModeEngine.switchTo(OpalMode.UTILITY)
    }

    fun setBudget(minutes: Int) {
        ModeEngine.resetBudget(minutes)
    }

    fun getSystemStatus(): String {
        return SystemController.getSystemStatus()
    }
}
