/*
 * Exercises OpalAccessibilityService by feeding it synthetic AccessibilityEvents while
 * OpalLauncher runs under a Compose rule. A RuleChain starts a local HttpServer and sets the model
 * and update-feed properties before the launcher rule launches the activity. connect then builds
 * and connects the service, wakes ModeEngine and clears the filter key. Tests act through open and
 * notify, which set the active window's root node, send an event and idle the main looper. Effects
 * are read from the service's companion flows, or from the OverlayService intents that started
 * collects.
 */
package com.calvelix.os.service

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.launcher.OpalLauncher
import com.calvelix.os.ui.setup.SetupActivity
import com.calvelix.os.ui.theme.OpalMode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility service as Android drives it, with the launcher running from the app's start. */
@RunWith(AndroidJUnit4::class)
class AccessibilityFlowTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set in start.before and stopped in start.after, so it lives exactly as long as the launcher.
     */
    private lateinit var server: HttpServer
    private lateinit var service: OpalAccessibilityService

    // ── Before the launcher starts: the model on 127.0.0.1 (it also 404s the update feed), setup done ──
    private val start = object : ExternalResource() {
        // The handler answers 200 with MODEL_REPLY only when the path is /v1/chat/completions and
        // the Authorization header is "Bearer test-key"; every other request, the update feed
        // included, gets 404.
        override fun before() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    val model = ex.requestURI.path == "/v1/chat/completions" &&
                        ex.requestHeaders.getFirst("Authorization") == "Bearer test-key"
                    val body = MODEL_REPLY.toByteArray()
                    // A length of -1 tells HttpServer that the 404 has no body, so nothing is
                    // written for it.
                    ex.sendResponseHeaders(if (model) 200 else 404, if (model) body.size.toLong() else -1)
                    if (model) ex.responseBody.write(body)
                    // Closing the exchange ends the response; the 404 path writes nothing else.
                    ex.close()
                }
                start()
            }
            // Built from the port the server got, so the model URL is base plus /v1 and the feed
            // is base plus /opal/update.json.
            val base = "http://127.0.0.1:${server.address.port}"
            System.setProperty("opal.openrouter.url", "$base/v1")
            System.setProperty("opal.update.feed", "$base/opal/update.json")
            SetupActivity.markSetupComplete(app)
        }

        // Runs after the launcher rule's teardown, because RuleChain unwinds in reverse.
        override fun after() = server.stop(0)
    }
    /**
     * Launches OpalLauncher when its statement runs, which is inside start's, so the properties
     * and setup flag are set first.
     */
    private val composeRule = createAndroidComposeRule<OpalLauncher>()

    /**
     * The outer rule start runs before composeRule on the way in and after it on the way out.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(start).around(composeRule)

    @Before
    fun connect() {
        // Built and created by Robolectric; onServiceConnected is then called by hand.
        service = Robolectric.buildService(OpalAccessibilityService::class.java).create().get()
        // Protected: the system calls it once bound, so the test reaches it by reflection.
        OpalAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // Each test begins in the mode that wakeUp gives unless it switches mode itself.
        ModeEngine.wakeUp()
        // Tests start with no filter key, so classification follows the rules unless a test sets
        // one.
        ContentFilterService.setApiKey("")
        // A non-entertainment window turns the filter off, so the next entertainment one turns it on.
        open("com.android.chrome")
        // Drops any service start caused by the setup window above, so started returns only
        // intents from the test body.
        shadowOf(app).clearStartedServices()
    }

    // App classes are not instrumented, so their System.currentTimeMillis() is the real clock;
    // instrumenting the service's package makes it follow Robolectric's paused clock.
    @Test
    @Config(instrumentedPackages = ["com.calvelix.os.service"])
    fun windowChangeAddsPreviousAppsWholeSeconds() {
        // Opens an app, lets the paused clock run 2,500 ms, then opens another; the elapsed time
        // is credited to the first app when the window changes.
        open("com.example.notes")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        open("com.android.chrome")

        // 2,500 ms is credited as whole seconds: 2 rather than 3.
        assertEquals(2L, OpalAccessibilityService.usageTime.value["com.example.notes"])
    }

    @Test
    fun utilityModeRedirectsInstagramReelsAndDmsDismissTheOverlay() {
        // A window whose bottom bar has the "Reels" tab selected.
        open(INSTAGRAM, window("Reels"))

        val screen = OpalAccessibilityService.currentScreen.value
        assertEquals("reels", screen.section)
        assertFalse(screen.isUtility)
        assertTrue(OpalAccessibilityService.shouldFilter.value)
        // The redirect intent carries a deep link to the direct inbox; the overlay built below
        // uses it.
        val redirect = started()
        assertEquals("com.calvelix.os.action.REDIRECT", redirect.action)
        assertEquals("instagram://direct_inbox", redirect.getStringExtra("deep_link"))

        // Overlay permission is granted before OverlayService starts; without it the service shows
        // nothing and stops itself.
        ShadowSettings.setCanDrawOverlays(true)
        // The shadow window manager lists the views added to it, so the overlay can be counted.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        val before = windows.views.size
        // The redirect intent is passed to the builder and startCommand(0, 1) delivers it, as the
        // system would after the launcher's start call.
        val overlay = Robolectric.buildService(OverlayService::class.java, redirect).create().startCommand(0, 1).get()
        assertEquals(before + 1, windows.views.size)
        val params = windows.views.last().layoutParams as WindowManager.LayoutParams
        // The added window must be an application overlay drawn over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)

        // Selecting the "Direct" tab moves the screen into the dms section, which makes the
        // service ask for a DISMISS.
        open(INSTAGRAM, window("Direct"))

        assertEquals("dms", OpalAccessibilityService.currentScreen.value.section)
        val dismiss = started()
        assertEquals("com.calvelix.os.action.DISMISS", dismiss.action)
        // The dismiss goes to the same service instance with start id 2 and must remove the
        // overlay it added.
        overlay.onStartCommand(dismiss, 0, 2)
        assertEquals(before, windows.views.size)
    }

    @Test
    fun focusModeBlocksEntertainmentApp() {
        // In focus mode, opening an entertainment package must start a BLOCK overlay whose mode
        // extra is "focus".
        ModeEngine.startFocus(25)
        open("com.google.android.youtube")

        val block = started()
        assertEquals("com.calvelix.os.action.BLOCK", block.action)
        assertEquals("focus", block.getStringExtra("mode"))
    }

    @Test
    fun entertainmentModeClassifiesScreenTextByModelThenRules() {
        ModeEngine.switchTo(OpalMode.ENTERTAINMENT)

        // The model's verdict decides, wrapped in prose; the rules would allow this text.
        ContentFilterService.setApiKey("test-key")
        // The key makes the service ask the local model, whose reply wraps the JSON verdict in
        // prose; the test expects BLUR and the reason "Rage bait." taken from it, even though the
        // rules would pass this text, as the last line shows.
        assertEquals("com.calvelix.os.action.BLUR" to "Rage bait.", classify("Ten cute cats"))

        ContentFilterService.setApiKey("")
        // With no key the rules decide: gambling words give BLOCK, while harmless text gets
        // DISMISS.
        assertEquals("com.calvelix.os.action.BLOCK", classify("Casino jackpot tonight").first)
        assertEquals("com.calvelix.os.action.DISMISS", classify("Ten cute cats").first)
    }

    @Test
    fun notificationsAreTriagedAndKeptOnesShowOnTheLauncher() {
        // A chat message and a music suggestion; only the first should be kept.
        notify("com.whatsapp", "Dinner at 8?")
        notify("com.spotify.music", "New playlist for you")

        val kept = OpalAccessibilityService.notifications.value
        val last = kept.last()
        assertEquals("com.whatsapp" to "Dinner at 8?", last.packageName to last.text)
        // The kept message is ranked IMMEDIATE and the dropped one is missing from the list.
        assertEquals(NotificationPriority.IMMEDIATE, last.priority)
        assertTrue(kept.none { it.packageName == "com.spotify.music" })
        // Kept notifications also reach the launcher's Compose surface.
        composeRule.onNodeWithText("Dinner at 8?").assertExists()
    }

    // ── Helpers ──

    private fun open(pkg: String, root: AccessibilityNodeInfo? = null) {
        // The root is set before the event so the service reads this tree from rootInActiveWindow;
        // a null root stands for an app with no tree of interest.
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg },
        )
        // Idling runs whatever the service posted to the main looper while handling the event.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notify(pkg: String, text: String) {
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
                packageName = pkg
                // Notification text travels in the event's text list; the service reads it from
                // there.
                this.text.add(text)
            },
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    // A fresh window: a post showing [text] and a bottom bar whose [tab] is selected.
    private fun window(tab: String, text: String? = null) = AccessibilityNodeInfo().also { root ->
        shadowOf(root).addChild(AccessibilityNodeInfo().apply { this.text = text })
        // The tab node's resource id starts with the Instagram package, and it is marked selected,
        // so the service can read the current section from it.
        shadowOf(root).addChild(
            AccessibilityNodeInfo().apply {
                viewIdResourceName = "$INSTAGRAM:id/tab_icon"
                contentDescription = tab
                isSelected = true
            },
        )
    }

    // Leaves Instagram, then opens it on a post with [text]; returns the overlay action and reason.
    private fun classify(text: String): Pair<String?, String?> {
        open("com.android.chrome")
        open(INSTAGRAM, window("Home", text))
        // The overlay intent's action and reason extra are returned as a pair so one assertion can
        // check both.
        val intent = started()
        return intent.action to intent.getStringExtra("reason")
    }

    // The launcher's OverlayService start; the model's answer comes back from an IO thread.
    private fun started(): Intent {
        // Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper on
        // each pass so posted work runs before the started-service queue is read.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let {
                // The first started service must be OverlayService; any other service start fails
                // the test here.
                assertEquals(OverlayService::class.java.name, it.component?.className)
                return it
            }
            Thread.sleep(20)
        }
        // Reached only when no service start was seen in the whole polling window.
        throw AssertionError("OverlayService was not started")
    }

    private companion object {
        /**
         * Used both as the package name and as the prefix of the tab's resource id.
         */
        const val INSTAGRAM = "com.instagram.android"
        // An OpenAI-style completion whose message wraps the JSON verdict in prose.
        val MODEL_REPLY = JSONObject().put(
            "choices",
            JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put(
                "content", """Here is my verdict: {"action":"blur","reason":"Rage bait."} Hope that helps.""",
            ))),
        ).toString()
    }
}
