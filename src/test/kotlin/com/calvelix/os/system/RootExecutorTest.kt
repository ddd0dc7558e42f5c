package com.calvelix.os.system

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Runs the real `su -c …`; src/test/bin stands in for Android's dumpsys, settings, iptables and
// /etc/hosts (see pom.xml).
class RootExecutorTest {

    @Test
    fun screenTimeIsTheNamedPackagesDailyTotal() = runBlocking {
        assertTrue(RootExecutor.checkRoot())
        // A longer package name with the same prefix is listed first, and the weekly stats differ.
        assertEquals((3600 + 2 * 60 + 3) * 1000L, RootExecutor.getScreenTimeForApp("com.example.video"))
        assertEquals((5 * 60 + 10) * 1000L, RootExecutor.getScreenTimeForApp("com.example.reader"))
        assertEquals(0L, RootExecutor.getScreenTimeForApp("com.example.weekly"))
        assertEquals(0L, RootExecutor.getScreenTimeForApp("com.example.absent"))
    }

    @Test
    fun grayscaleRunsTheSettingsCommands() = runBlocking {
        val log = File(System.getenv("OPAL_SETTINGS_LOG"))
        log.delete()
        SystemActions.goGrayscale(true)
        SystemActions.goGrayscale(false)
        assertEquals(
            listOf(
                "settings put secure accessibility_display_daltonizer_enabled 1",
                "settings put secure accessibility_display_daltonizer 0",
                "settings put secure accessibility_display_daltonizer_enabled 0",
            ),
            log.readLines(),
        )
    }

    @Test
    fun unblockingUndoesBlocking() = runBlocking {
        val rules = File(System.getenv("OPAL_IPTABLES_RULES"))
        rules.delete()
        RootExecutor.blockAppNetwork("com.example.video")
        RootExecutor.blockAppNetwork("com.example.video")
        RootExecutor.unblockAppNetwork("com.example.video")
        assertEquals("", rules.readText())

        // Only the domain's own line goes; its dot is no wildcard, and longer names stay.
        val hosts = File(System.getenv("OPAL_HOSTS"))
        hosts.writeText("127.0.0.1 localhost\n127.0.0.1 example.com\n127.0.0.1 examplexcom.net\n127.0.0.1 cdn.example.com\n")
        RootExecutor.unblockDomain("example.com")
        assertEquals(
            listOf("127.0.0.1 localhost", "127.0.0.1 examplexcom.net", "127.0.0.1 cdn.example.com"),
            hosts.readLines(),
        )
    }
}
