package com.calvelix.os.agent

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenRouter's OpenAI-compatible chat completions API. Without a key, or on a non-2xx status, the
 * calls throw.
 */
class OpenRouterClient {
    private var apiKey = ""

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun setApiKey(key: String) {
        apiKey = key
    }

    suspend fun chat(
        messages: List<ChatMessage>,
        systemPrompt: String,
        model: String,
        maxTokens: Int,
        temperature: Float,
    ): String {
        val all = JSONArray().put(message("system", systemPrompt))
        messages.forEach { all.put(message(it.role, it.content)) }
        return complete(JSONObject().apply {
            put("model", model)
            put("messages", all)
            put("max_tokens", maxTokens)
            put("temperature", temperature)
        })
    }

    suspend fun vision(systemPrompt: String, imageBase64: String, prompt: String, stream: Boolean): String {
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", prompt))
            .put(JSONObject().put("type", "image_url").put(
                "image_url", JSONObject().put("url", "data:image/jpeg;base64,$imageBase64"),
            ))
        return complete(JSONObject().apply {
            put("model", VISION_MODEL)
            put("messages", JSONArray()
                .put(message("system", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", content)))
            put("stream", stream)
        })
    }

    private fun message(role: String, content: String) = JSONObject().put("role", role).put("content", content)

    private suspend fun complete(body: JSONObject): String = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) throw IllegalStateException("No OpenRouter API key")
        val baseUrl = System.getProperty("opal.openrouter.url") ?: "https://openrouter.ai/api/v1"

        val request = Request.Builder()
            .url("$baseUrl/chat/completions")
            .addHeader("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("OpenRouter error: ${response.code}")
            val json = JSONObject(response.body!!.string())
            json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    private companion object {
        const val VISION_MODEL = "google/gemini-2.5-flash"
    }
}
