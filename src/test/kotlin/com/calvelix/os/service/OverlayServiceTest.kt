/*
 * Drives OverlayService directly through one Robolectric service controller, sending it action
 * intents and reading the windows it adds from ShadowWindowManagerImpl. send builds an intent
 * whose action is the app's action prefix plus a name such as REDIRECT, adds string extras and
 * delivers it with startCommand. The tests expect a single overlay at a time, removal on DISMISS
 * or on the redirect button, and nothing at all without overlay permission.
 */
package com.calvelix.os.service

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class OverlayServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created once per test, so every send reaches the same service instance.
     */
    private val controller = Robolectric.buildService(OverlayService::class.java).create()

    private fun views() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Lists an overlay's direct children; it assumes the overlay's root view is a ViewGroup.
     */
    private fun children(v: View) = (v as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    private fun send(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(app, OverlayService::class.java).setAction("com.calvelix.os.action.$action")
        extras.forEach { intent.putExtra(it.first, it.second) }
        controller.withIntent(intent).startCommand(0, 1)
    }

    @Test
    fun redirectShowsOneOverlayThatBlurReplacesAndDismissRemoves() {
        ShadowSettings.setCanDrawOverlays(true)
        val redirect = arrayOf("app_name" to "instagram", "deep_link" to "instagram://direct_inbox", "reason" to "Utility mode")
        send("REDIRECT", *redirect)
        // single() fails if the redirect added anything but exactly one window.
        val first = views().single()

        send("BLUR", "reason" to "Rage bait")
        val blur = views().single()
        // BLUR replaces the redirect window with a new one instead of adding a second.
        assertNotSame(first, blur)
        assertTrue(children(blur).any { (it as TextView).text == "Rage bait" })

        send("DISMISS")
        assertTrue(views().isEmpty())

        // The redirect button opens the utility deep link and takes the overlay away.
        send("REDIRECT", *redirect)
        // The redirect overlay has exactly one Button; clicking it must start ACTION_VIEW on the
        // deep link and remove the window.
        children(views().single()).filterIsInstance<Button>().single().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("instagram://direct_inbox", started.dataString)
        assertTrue(views().isEmpty())
    }

    @Test
    fun withoutOverlayPermissionNothingIsShown() {
        ShadowSettings.setCanDrawOverlays(false)
        send("BLOCK", "app_name" to "youtube", "mode" to "focus")
        assertTrue(views().isEmpty())
        // Without permission the service stops itself after the command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
