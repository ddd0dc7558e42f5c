package com.calvelix.os.service

import com.calvelix.os.agent.ChatMessage
import com.calvelix.os.agent.OpenRouterClient
import com.calvelix.os.system.AppManager
import com.calvelix.os.ui.theme.OpalMode
import com.calvelix.os.util.JsonUtils
import org.json.JSONObject

/**
 * Decides what to do with the screen of an entertainment app: allow, blur or block.
 */
object ContentFilterService {

    enum class FilterAction { ALLOW, BLUR, BLOCK }

    data class FilterRule(val deepLinkUtility: String?)

    data class FilterResult(val action: FilterAction, val reason: String)

    private const val MODEL = "anthropic/claude-haiku-4.5"

    private val systemPrompt = """You filter what a phone user sees inside an entertainment app.
Reply with JSON only: {"action":"allow|blur|block","reason":"<one short sentence>"}.
block: gambling, sexual or explicit content. blur: rage-bait, clickbait, doomscroll bait. allow: everything else."""

    private val blockWords = listOf("casino", "gambling", "betting", "bet now", "jackpot", "porn", "nsfw", "explicit", "xxx")
    private val blurWords = listOf(
        "you won't believe", "shocking", "outrage", "destroys", "rage bait", "clickbait",
        "gone wrong", "must watch", "doomscroll", "breaking:",
    )

    private val openRouter = OpenRouterClient()

    /** A blank key switches back to the local rules. */
    fun setApiKey(key: String) {
        openRouter.setApiKey(key)
    }

    /** Entertainment apps get a rule whose utility view is AppManager's deep link, if any. */
    fun getRule(packageName: String): FilterRule? {
        if (packageName !in AppManager.entertainmentPackages) return null
        return FilterRule(AppManager.deepLinkMap[packageName])
    }

    suspend fun quickClassify(packageName: String, screenText: String, mode: OpalMode): FilterResult {
        // ── Model path: with a key, the model's JSON verdict decides ──
        return try {
            val reply = openRouter.chat(
                messages = listOf(
                    ChatMessage("user", "App: $packageName\nMode: ${mode.name.lowercase()}\nScreen text:\n$screenText"),
                ),
                systemPrompt = systemPrompt,
                model = MODEL,
                maxTokens = 100,
                temperature = 0f,
            )
            val json = JSONObject(JsonUtils.extractJsonPayload(reply))
            FilterResult(
                FilterAction.valueOf(json.getString("action").uppercase()),
                json.optString("reason"),
            )
        } catch (e: Exception) {
            // No key (the client throws before any call), a failed call or an unreadable verdict:
            // the rules decide.
            classifyByRules(screenText)
        }
    }

    // ── Rules path: no key, or the model path failed ──
    private fun classifyByRules(screenText: String): FilterResult {
        val text = screenText.lowercase()
        blockWords.firstOrNull { it in text }?.let {
            return FilterResult(FilterAction.BLOCK, "Blocked: \"$it\" content.")
        }
        blurWords.firstOrNull { it in text }?.let {
            return FilterResult(FilterAction.BLUR, "Hidden: looks like rage-bait or clickbait.")
        }
        return FilterResult(FilterAction.ALLOW, "")
    }
}
