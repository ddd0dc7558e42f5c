/*
 * Walks the launcher's mode surfaces and the setup screen under Robolectric with an empty Compose
 * rule, launching activities through ActivityScenario and closing each after the test.
 * launchLauncher resets ModeEngine, marks setup done and registers four launchable activities
 * before launching OpalLauncher. tap and settle move the paused Compose clock a second ahead so
 * cross-fades end before the next lookup. Modes are read from ModeEngine's state and launches from
 * the shadow application's queue of started activities. The setup test grants the required
 * permissions and expects Done to enable only after the activity resumes.
 */
package com.calvelix.os.ui

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.launcher.OpalLauncher
import com.calvelix.os.ui.setup.SetupActivity
import com.calvelix.os.ui.theme.OpalMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class ScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * Opens the launcher as it is after setup, with more launchable apps: "Notes", "Calculator",
     * "Local Radio" and the entertainment app "YouTube". Its update checks go to a local address.
     */
    private fun launchLauncher() {
        // Port 1 refuses connections, so the launcher's update checks fail at once.
        System.setProperty("opal.update.feed", "http://127.0.0.1:1/none")
        ModeEngine.wakeUp()
        ModeEngine.resetBudget()
        SetupActivity.markSetupComplete(app)
        val pm = shadowOf(app.packageManager)
        // nonLocalizedLabel gives each activity the label the grid shows and the search matches.
        mapOf(
            "com.example.notes" to "Notes",
            "com.example.calculator" to "Calculator",
            "com.example.radio" to "Local Radio",
            "com.google.android.youtube" to "YouTube",
        ).forEach { (pkg, label) ->
            val activity = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                nonLocalizedLabel = label
            }
            pm.addOrUpdateActivity(activity)
            pm.addIntentFilterForActivity(
                activity.componentName,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
        scenarios += ActivityScenario.launch(OpalLauncher::class.java)
        compose.waitForIdle()
    }

    /** Taps a text (scrolling the surface's list to it first when asked) and lets the cross-fade end. */
    private fun tap(text: String, scroll: Boolean = false) {
        // Scrolling first brings an item the list has not composed into view so the click can find
        // it.
        if (scroll) compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        settle()
    }

    private fun settle() {
        // One second of the paused clock is enough for the surface cross-fade to end.
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    private fun assertMode(mode: OpalMode) = assertEquals(mode, ModeEngine.state.value.currentMode)

    @Test
    fun eachModeShowsItsSurfaceAndSwipesSwitchModes() {
        launchLauncher()

        tap("Entertainment")
        assertMode(OpalMode.ENTERTAINMENT)
        tap("done")
        assertMode(OpalMode.UTILITY)
        tap("Focus")
        assertMode(OpalMode.FOCUS)
        // The search box filters the grid by label, in any case; clearing it lists every
        // non-entertainment app again.
        val search = compose.onNode(hasSetTextAction())
        // Case-insensitive matching on "cal" keeps Calculator and Local Radio ("Local" holds
        // "cal") and drops Notes.
        search.performTextInput("cal")
        settle()
        compose.onNodeWithText("Notes").assertDoesNotExist()
        compose.onNodeWithText("Local Radio").assertExists()
        tap("Calculator")
        // startedPackages drains the started-activity queue, so a later call sees only launches
        // made after it.
        assertTrue(startedPackages().contains("com.example.calculator"))
        search.performTextClearance()
        settle()
        // Each label must be reachable by scrolling; performScrollToNode fails if one is missing.
        listOf("Notes", "Calculator", "Local Radio").forEach {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
        }
        // The entertainment app stays out of the focus grid even with the search cleared.
        compose.onNodeWithText("YouTube").assertDoesNotExist()
        tap("End Focus", scroll = true)
        assertMode(OpalMode.UTILITY)
        tap("Sleep")
        assertMode(OpalMode.SLEEP)
        tap("Wake")
        assertMode(OpalMode.UTILITY)

        // Utility: right → Focus. Focus: up from the bottom edge → Sleep.
        compose.onRoot().performTouchInput { swipeRight() }
        settle()
        assertMode(OpalMode.FOCUS)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("End Focus"))
        compose.onRoot().performTouchInput { swipeUp() }
        settle()
        assertMode(OpalMode.SLEEP)
        tap("Wake")
        // Utility: up from mid-screen → Entertainment.
        compose.onRoot().performTouchInput { swipeUp(startY = centerY, endY = top) }
        settle()
        assertMode(OpalMode.ENTERTAINMENT)
        compose.onNodeWithText("done").assertExists()
    }

    @Test
    fun tappingAnAppInTheGridLaunchesIt() {
        launchLauncher()

        tap("Notes", scroll = true)

        assertTrue(startedPackages().contains("com.example.notes"))
    }

    /**
     * Pulls started activities until the queue returns null and keeps their package names.
     */
    private fun startedPackages() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.packageName }.toList()

    @Test
    fun setupDoneWaitsForRequiredPermissionsThenOpensLauncher() {
        val scenario = ActivityScenario.launch(SetupActivity::class.java).also { scenarios += it }
        // Done stays disabled until every required permission is granted.
        compose.onNodeWithText("Done").assertIsNotEnabled()

        // Notification access stays off: it is not required. The launcher is already the only HOME
        // activity Robolectric knows, so it resolves as the default.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.calvelix.os/com.calvelix.os.service.OpalAccessibilityService",
        )
        // Accessibility is on, overlays are allowed and usage-stats access is granted;
        // notification access is left off.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        ShadowSettings.setCanDrawOverlays(true)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Still disabled, since the screen reads the states again only when it resumes.
        compose.onNodeWithText("Done").assertIsNotEnabled()

        // Coming back from system settings re-reads the states.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Done").assertIsEnabled().performClick()

        // Done must open OpalLauncher and record setup as complete.
        assertEquals(OpalLauncher::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(SetupActivity.isSetupComplete(app))
    }
}
