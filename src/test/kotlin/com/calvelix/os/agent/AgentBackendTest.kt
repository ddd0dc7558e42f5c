/*
 * Tests AgentService against a local HTTP server from StandInServer, started on a free port before
 * each test and stopped after it. The setup points all three endpoint properties at that server.
 * One test records every emitted message list and checks the thought texts and the final list. The
 * other closes the agent host's port, then checks that a reply still arrives and that the action
 * tag in the sent text changed ModeEngine's budget.
 */
package com.calvelix.os.agent

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.agent.AgentMessage
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandInServer

@RunWith(AndroidJUnit4::class)
class AgentBackendTest {
    private lateinit var server: HttpServer

    @Before
    fun startStandIn() {
        // Port 0 lets the OS pick a free port, which is read back from the server's address.
        server = StandInServer.start(0)
        val base = "http://127.0.0.1:${server.address.port}"
        // All three URLs share this run's port, so whichever endpoint the service calls reaches
        // the same server.
        System.setProperty("opal.agent.host", base)
        System.setProperty("opal.hermes.endpoint", "$base/v1/chat/completions")
        System.setProperty("opal.openrouter.url", "$base/v1")
    }

    @After
    fun stopStandIn() {
        server.stop(0)
    }

    @Test
    fun sendStreamsAgentHostThoughtsThenKeepsOnlyTheFinalAnswer() = runBlocking {
        val service = AgentService()
        val seen = mutableListOf<AgentMessage>()
        // Unconfined starts the collector at once, before send runs, so lists emitted during send
        // are recorded. distinct() below drops thoughts repeated across emissions.
        val watcher = launch(Dispatchers.Unconfined) { service.messages.collect { seen += it } }

        service.send("hello there")
        // send has returned by this point. Cancelling the never-ending collector lets runBlocking
        // finish instead of hanging.
        watcher.cancel()

        assertEquals(
            listOf("Received task: hello there", "Task has 2 words"),
            seen.filter { it.isThought }.map { it.text }.distinct(),
        )
        // The final list holds only the greeting, the user's text and the answer; none of the
        // thoughts checked above remain.
        assertEquals(
            listOf("Ready. Your phone has your back.", "hello there", "Done: hello there"),
            service.messages.value.map { it.text },
        )
    }

    @Test
    fun unreachableAgentHostFallsBackToHermesAndRunsItsActions() = runBlocking {
        // The socket is opened on port 0 and closed right away, so the returned port has nothing
        // listening and connecting to the agent host fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("opal.agent.host", "http://127.0.0.1:$closedPort")
        // ModeEngine's state is shared across tests, so the budget is reset to 60 first, and a 45
        // can then only come from the sent action.
        ModeEngine.resetBudget(60)
        val service = AgentService()

        service.send("Please [ACTION:SET_BUDGET:45] now")

        assertEquals(45, ModeEngine.state.value.entertainmentBudgetMinutes)
        // The reply shows the tag cut out of the sent text, leaving the two spaces that surrounded
        // it.
        assertEquals("Stand-in received 1 message. Last: Please  now", service.messages.value.last().text)
    }
}
