/*
 * Drives the launcher's update banner end to end under Robolectric, with the update check pointed
 * at a local HTTP server through the opal.update.feed system property. After a forced failing
 * check, setup is marked complete and OpalLauncher is launched. The banner is then dismissed and
 * must stay hidden past the next timed check. A tap on the version label brings it back, and from
 * there it downloads the APK and fires an install intent.
 */
package com.calvelix.os.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.service.AppUpdateService
import com.calvelix.os.ui.launcher.OpalLauncher
import com.calvelix.os.ui.setup.SetupActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update banner from the app's start, with the feed pointed at the stand-in. */
@RunWith(AndroidJUnit4::class)
class UpdateBannerFlowTest {

    /**
     * An empty rule starts no activity; ActivityScenario launches OpalLauncher below and the rule
     * finds its content there.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Counts matches instead of asserting, so it works as a wait condition both for the banner
     * showing and for it hiding.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bannerOffersDownloadsInstallsAndStaysDismissed() {
        val server = stubs.StandInServer.start(0)
        var scenario: ActivityScenario<OpalLauncher>? = null
        try {
            // The service is a singleton: a forced failed check clears what an earlier test left.
            System.setProperty("opal.update.feed", "http://127.0.0.1:1/none")
            runBlocking { AppUpdateService.checkForUpdate(app, force = true) }
            // The server answers versionCode 2 with versionName 2.0, so the banner awaited below
            // reads 2.0.
            System.setProperty("opal.update.feed", "http://127.0.0.1:${server.address.port}/opal/update.json?versionCode=2")
            ModeEngine.wakeUp()
            SetupActivity.markSetupComplete(app)
            scenario = ActivityScenario.launch(OpalLauncher::class.java)
            compose.waitUntil(10_000) { shows("Update 2.0 available") }

            compose.onNodeWithText("Dismiss").performClick()
            compose.waitUntil(10_000) { !shows("Update 2.0 available") }
            // The next periodic check, a minute on, leaves it hidden; a tap on the version brings it back.
            compose.mainClock.advanceTimeBy(61_000)
            // advanceTimeBy moves only the Compose clock; the real-time sleep leaves room for work
            // not driven by that clock before the assertion.
            Thread.sleep(1000)
            compose.waitForIdle()
            assertTrue(!shows("Update 2.0 available"))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("v1.0"))
            compose.onNodeWithText("v1.0").performClick()
            compose.waitUntil(10_000) { shows("Update 2.0 available") }

            compose.onNodeWithText("Download").performClick()
            compose.waitUntil(10_000) { shows("Install") }
            assertTrue(File(app.filesDir, "updates/update.apk").length() > 0)
            compose.onNodeWithText("Install").performClick()
            // Robolectric records the started activity instead of opening it, so the install
            // intent can be inspected here.
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("content://com.calvelix.os.fileprovider/updates/update.apk", installer.dataString)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            // scenario stays null if the launch failed, so only a launched activity is closed.
            scenario?.close()
            server.stop(0)
        }
    }
}
