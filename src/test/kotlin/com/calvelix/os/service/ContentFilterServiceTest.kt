/*
 * Checks that ContentFilterService.quickClassify falls back to its own rules when the model call
 * fails or its reply holds no readable verdict. serveModel starts a local HttpServer that answers
 * every path with a completion whose message is the given text. It then points opal.openrouter.url
 * at that server and sets a key. tearDown stops the server and clears the key, so later tests
 * start without one.
 */
package com.calvelix.os.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.ui.theme.OpalMode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContentFilterServiceTest {

    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        ContentFilterService.setApiKey("")
    }

    /** Answers every request as the model would, with [content] as the reply text. */
    private fun serveModel(status: Int, content: String) {
        val message = JSONObject().put("role", "assistant").put("content", content)
        val body = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message)))
            .toString().toByteArray()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                // The body is sent even with an error status, so a 500 still carries a verdict
                // that must be ignored.
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("opal.openrouter.url", "http://127.0.0.1:${server!!.address.port}/v1")
        ContentFilterService.setApiKey("test-key")
    }

    private fun classify(text: String) = runBlocking {
        ContentFilterService.quickClassify("com.google.android.youtube", text, OpalMode.ENTERTAINMENT)
    }

    @Test
    fun failedModelCallOrUnreadableVerdictFallsBackToRules() {
        // The 500 carries an allow verdict, yet the casino text is expected to come back BLOCK
        // from the rules.
        serveModel(500, "{\"action\":\"allow\",\"reason\":\"ok\"}")
        assertEquals(ContentFilterService.FilterAction.BLOCK, classify("Live casino: spin now").action)
        // The first server is stopped before serveModel replaces the reference with a new one.
        server!!.stop(0)
        // A 200 whose text holds no JSON verdict must also fall back to the rules.
        serveModel(200, "I would allow this one.")
        assertEquals(ContentFilterService.FilterAction.BLOCK, classify("Live casino: spin now").action)
    }
}
