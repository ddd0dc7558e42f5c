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
    fun withoutKeyTheRulesDecide() {
        ContentFilterService.setApiKey("")
        assertEquals(ContentFilterService.FilterAction.BLOCK, classify("Live casino: spin now").action)
        assertEquals(ContentFilterService.FilterAction.ALLOW, classify("How to bake bread").action)
    }

    @Test
    fun withKeyTheModelVerdictWins() {
        serveModel(200, "Sure. {\"action\":\"blur\",\"reason\":\"Outrage farming\"} Hope that helps.")
        val result = classify("How to bake bread")
        assertEquals(ContentFilterService.FilterAction.BLUR, result.action)
        assertEquals("Outrage farming", result.reason)
    }

    @Test
    fun failedModelCallFallsBackToRules() {
        serveModel(500, "{\"action\":\"allow\",\"reason\":\"ok\"}")
        assertEquals(ContentFilterService.FilterAction.BLOCK, classify("Live casino: spin now").action)
    }
}
