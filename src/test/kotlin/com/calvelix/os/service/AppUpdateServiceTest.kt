/*
 * Tests the AppUpdateService singleton against a local server from stubs.StandInServer, whose
 * /opal paths serve update.json and update.apk for the versionCode query. check points
 * opal.update.feed at a feed, runs checkForUpdate under runBlocking and returns the status that
 * follows. setUp forces a failed check first. The tests then cover an available version that
 * downloads into the app's files, a same-version feed, and failed feeds checked with and without
 * force.
 */
package com.calvelix.os.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppUpdateServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /**
     * A getter, so the port is read from the server that setUp started.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}/opal"

    private fun check(feed: String, force: Boolean = false): UpdateStatus = runBlocking {
        System.setProperty("opal.update.feed", feed)
        AppUpdateService.checkForUpdate(app, force)
        AppUpdateService.status.value
    }

    @Before
    fun setUp() {
        server = stubs.StandInServer.start(0)
        // The service is a singleton: a forced failed check clears any state an earlier test left.
        check("http://127.0.0.1:1/none", force = true)
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun newerVersionDownloadsIntoTheAppsFiles() {
        assertEquals(UpdateStatus.Available("2.0"), check("$base/update.json?versionCode=2"))

        // downloadUpdate returns before the download ends, so the status flow is awaited until it
        // settles on ReadyToInstall or Error, for at most 10 seconds.
        AppUpdateService.downloadUpdate(app)
        val done = runBlocking {
            withTimeout(10_000) {
                AppUpdateService.status.first { it is UpdateStatus.ReadyToInstall || it is UpdateStatus.Error }
            }
        }
        assertEquals(UpdateStatus.ReadyToInstall("2.0"), done)
        // The expected bytes come from the same APK URL, so the saved file must match the server
        // byte for byte.
        val expected = URL("$base/update.apk?versionCode=2").readBytes()
        assertArrayEquals(expected, File(app.filesDir, "updates/update.apk").readBytes())
        // A periodic check leaves the ready download alone.
        assertEquals(done, check("$base/update.json?versionCode=3"))
        // The installer intent is checked from the banner (UpdateBannerFlowTest): FileProvider caches
        // its roots statically, and each test has its own files folder.
    }

    @Test
    fun sameVersionOffersNothing() {
        // versionCode=1 must leave the status Idle even when the check is forced.
        assertEquals(UpdateStatus.Idle, check("$base/update.json?versionCode=1", force = true))
    }

    @Test
    fun failedFeedShowsNoBannerOrAnErrorWhenForced() {
        // Port 1 refuses the connection; an unforced check swallows the failure and stays Idle.
        assertEquals(UpdateStatus.Idle, check("http://127.0.0.1:1/none"))
        // Pointing the feed at the APK gives a body that is not a feed, and a forced check reports
        // Error.
        assertTrue(check("$base/update.apk?versionCode=2", force = true) is UpdateStatus.Error)
    }
}
