/*
 * Drives the launcher's agent chat end to end under Robolectric and Compose. openChat sends every
 * network property to a closed local port and resets ModeEngine. It also connects the
 * accessibility service, registers a launchable calculator activity, grants notification-policy
 * access and marks setup done, all before launching OpalLauncher and tapping the chat field. Tests
 * type through say, which wraps awaitReply and checks only the start of the last message in the
 * view model's agentService. ModeEngine's state carries from one command to the next, so the order
 * of the commands in a test matters.
 */
package com.calvelix.os.agent

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.service.OpalAccessibilityService
import com.calvelix.os.ui.launcher.LauncherViewModel
import com.calvelix.os.ui.launcher.OpalLauncher
import com.calvelix.os.ui.setup.SetupActivity
import com.calvelix.os.ui.theme.OpalMode
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The agent chat from the app's start: the launcher after setup, with the chat sheet open. */
@RunWith(AndroidJUnit4::class)
class AgentChatFlowTest {

    /**
     * An empty rule launches no activity, so openChat can set properties and state before it
     * launches OpalLauncher itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in openChat; closed in closeLauncher after each test.
     */
    private lateinit var scenario: ActivityScenario<OpalLauncher>
    /**
     * Taken from the activity's own ViewModelProvider, so it is the same instance the chat UI
     * writes messages into.
     */
    private lateinit var vm: LauncherViewModel

    @Before
    fun openChat() {
        // Nothing answers here, so every back-end fails and the agent answers by its own rules.
        val nowhere = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        System.setProperty("opal.agent.host", nowhere)
        System.setProperty("opal.hermes.endpoint", "$nowhere/v1/chat/completions")
        System.setProperty("opal.openrouter.url", "$nowhere/v1")
        System.setProperty("opal.update.feed", "$nowhere/update.json")
        // ModeEngine keeps its state between tests; waking it and resetting the budget before the
        // launch gives each test the same starting mode, which the later "status" reply expects to
        // be utility.
        ModeEngine.wakeUp()
        ModeEngine.resetBudget()
        // The system connects the accessibility service; the agent's actions act through it.
        val service = Robolectric.buildService(OpalAccessibilityService::class.java).create().get()
        // Robolectric's buildService does not call onServiceConnected, so it is invoked by
        // reflection to put the service in its connected state.
        OpalAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // A launchable activity in the calculator package lets "open calculator" resolve to a real
        // component, which the test reads back from the started-activity queue.
        val calculator = ActivityInfo().apply {
            packageName = "com.google.android.calculator"
            name = "com.google.android.calculator.Calculator"
        }
        shadowOf(app.packageManager).addOrUpdateActivity(calculator)
        // The MAIN/LAUNCHER filter makes the activity show up in launcher-app queries;
        // addOrUpdateActivity alone does not add it to them.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            calculator.componentName,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // Granted so the app may change the interruption filter, which the sleep-mode check reads
        // at the end of the offline test.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        // Must run before the launch below, since the launcher starts right after it.
        SetupActivity.markSetupComplete(app)
        scenario = ActivityScenario.launch(OpalLauncher::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        // The chat field's placeholder text; tapping it opens the chat sheet that say types into.
        compose.onNodeWithText("Ask Opal…").performClick()
        compose.waitForIdle()
    }

    @After
    fun closeLauncher() = scenario.close()

    private fun lastReply() = vm.agentService.messages.value.last().text

    /** Runs [action], then the main looper until the agent has shown the user's line and its reply. */
    private fun awaitReply(action: () -> Unit) {
        val before = vm.agentService.messages.value.size
        action()
        // Waits up to 10 seconds, pumping Compose and the main looper on each try. It ends only
        // when the agent is no longer thinking and at least two messages were added, the user's
        // line and the reply: with 3 messages before, it waits for 5 or more.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            !vm.agentService.isThinking.value && vm.agentService.messages.value.size >= before + 2
        }
    }

    /**
     * Finds the text field by its set-text action plus placeholder, types, presses Send, and
     * compares only the reply's opening words, since replies may carry more text after them.
     */
    private fun say(text: String, reply: String) {
        awaitReply {
            compose.onNode(hasSetTextAction() and hasText("Ask Opal…")).performTextInput(text)
            compose.onNodeWithText("Send").performClick()
        }
        assertEquals(true, lastReply().startsWith(reply))
    }

    @Test
    fun offlineCommandsGetLocalAnswersAndAct() {
        // Pressing Send with an empty field must add no message; the count is compared before and
        // after.
        val before = vm.agentService.messages.value.size
        compose.onNodeWithText("Send").performClick()
        compose.waitForIdle()
        assertEquals(before, vm.agentService.messages.value.size)

        say("help", "Here's what I do:")
        compose.onNodeWithText("Here's what I do:", substring = true).assertExists()
        say("status", "Mode: utility")
        // The budget command must change ModeEngine's state as well as answer; the next line reads
        // the minutes back.
        say("set budget 30 minutes", "Entertainment budget set to 30 minutes.")
        assertEquals(30, ModeEngine.state.value.entertainmentBudgetMinutes)
        say("open calculator", "Opening Calculator.")
        assertEquals("com.google.android.calculator", shadowOf(app).nextStartedActivity.component?.packageName)
        say("open browser", "Opening Browser.")
        // A name with no matching launchable app gets a fixed refusal rather than starting
        // anything.
        say("open xbox", "Don't know that app.")

        say("focus for 25 minutes", "Locked in for 25 minutes. Go deep.")
        assertEquals(OpalMode.FOCUS, ModeEngine.state.value.currentMode)
        assertEquals(25, ModeEngine.state.value.focusTargetMinutes)
        // The focus surface has its own chat sheet.
        compose.mainClock.advanceTimeBy(1000)
        // The mode switch swaps the surface, so the clock is moved a second ahead and the chat
        // field tapped again before the next command.
        compose.onNodeWithText("Ask Opal…").performClick()
        say("stop focus", "Focus session ended.")
        assertEquals(OpalMode.UTILITY, ModeEngine.state.value.currentMode)
        // Ending focus brings back the launcher surface, whose chat sheet must be reopened too.
        compose.onNodeWithText("Ask Opal…").performClick()
        say("sleep mode", "Sleep mode on.")
        assertEquals(OpalMode.SLEEP, ModeEngine.state.value.currentMode)
        // Do not disturb lets alarms through, so a wake alarm still sounds.
        assertEquals(
            NotificationManager.INTERRUPTION_FILTER_ALARMS,
            app.getSystemService(NotificationManager::class.java).currentInterruptionFilter,
        )
    }

    @Test
    fun pickedImageIsAnalysedOrTheFailureShown() {
        // A blank 64×48 JPEG in the cache folder is the picked image.
        val jpeg = File(app.cacheDir, "photo.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        val uri = Uri.fromFile(jpeg)
        // The shadow content resolver returns a fresh stream of the file each time this URI is
        // opened.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(jpeg) }

        // Taps Image, takes the picker request the activity started for a result, and answers it
        // with RESULT_OK and the file URI, then waits for the agent's reply.
        fun pick() = awaitReply {
            compose.onNodeWithText("Image").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }

        // With the unreachable URL from openChat, the first pick is expected to end in the failure
        // message.
        pick()
        assertEquals(true, lastReply().startsWith("Failed to analyze image"))

        // Port 0 lets the server take any free port; the URL below is built from the port it got.
        val server = stubs.StandInServer.start(0)
        try {
            System.setProperty("opal.openrouter.url", "http://127.0.0.1:${server.address.port}/v1")
            // The key is set on the view model's own openRouter instance, so the next pick sends
            // the image to the local server.
            vm.agentService.openRouter.setApiKey("test-key")
            pick()
            assertEquals(true, lastReply().startsWith("Stand-in received an image of"))
            // The reply must also be on screen, not only in the message list.
            compose.onNodeWithText(lastReply()).assertExists()
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running; 0 means
            // no delay before it closes.
            server.stop(0)
        }
    }
}
