package com.calvelix.os.agent

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The agent host's task stream: POST {opal.agent.host}/v1/agent/run with {"task": ...}; the reply
 * is newline-delimited JSON, thoughts then one final line. Anything else throws.
 */
object AgentClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun runTask(task: String, onThought: (String) -> Unit, onFinal: (String) -> Unit) {
        val host = System.getProperty("opal.agent.host") ?: "https://agent-host.example"
        val request = Request.Builder()
            .url("$host/v1/agent/run")
            .post(JSONObject().put("task", task).toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
        response.use {
            if (!it.isSuccessful) throw IOException("Agent host error: ${it.code}")
            val source = it.body!!.source()
            // Lines are read as they arrive; the callbacks run in the caller's context.
            while (true) {
                val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
                if (line.isBlank()) continue
                val event = JSONObject(line)
                val text = event.getString("text")
                when (event.getString("type")) {
                    "thought" -> onThought(text)
                    "final" -> {
                        onFinal(text)
                        return
                    }
                    "error" -> throw IOException("Agent host error: $text")
                }
            }
        }
        throw IOException("Agent host sent no final answer")
    }
}
