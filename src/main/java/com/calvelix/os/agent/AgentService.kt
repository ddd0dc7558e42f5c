/*
 * Runs a chat assistant that turns user text into replies and device actions, and publishes the
 * chat as StateFlows for a UI to observe. send appends the user turn to a shared JSON history,
 * then tries AgentClient, then a configurable HTTP endpoint, then OpenRouter, and finally an
 * offline regex parser. Any reply from the last three paths goes through executeActions, which
 * runs its [ACTION:...] tags against ModeEngine, SystemActions and SystemController and removes
 * the tags from the text. analyzeImage sends a picture to an OpenRouter vision model, using the
 * user text that send saved most recently as the question.
 */
package com.calvelix.os.agent

import android.content.Context
import com.calvelix.os.R
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.service.OpalAccessibilityService
import com.calvelix.os.system.SystemActions
import com.calvelix.os.system.SystemController
import com.calvelix.os.ui.agent.AgentMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AgentService(private val context: Context? = null) {
    /**
     * Shared by the cloud fallback and image analysis; the init block below sets its key before
     * any call can reach it.
     */
    val openRouter = OpenRouterClient()

    init {
        // Initialize OpenRouter with API key from resources if available
        try {
            // A null context or a blank resource string leaves the client without a key, and the
            // empty catch means a failed resource lookup never stops construction.
            val apiKey = context?.getString(R.string.openrouter_api_key) ?: ""
            if (apiKey.isNotBlank()) {
                openRouter.setApiKey(apiKey)
            }
        } catch (_: Exception) {}
    }

    /**
     * Each update assigns a new list instead of mutating the old one, so the StateFlow emits a new
     * value; entries flagged isThought are transient progress lines that later updates filter out.
     */
    private val _messages = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messages: StateFlow<List<AgentMessage>> = _messages.asStateFlow()

    private val _isThinking = MutableStateFlow(false)
    val isThinking: StateFlow<Boolean> = _isThinking.asStateFlow()
    /**
     * Role/content objects in the order the conversation happened, fed to both remote endpoints;
     * nothing trims the list, and each caller takes only its own tail of it.
     */
    private val conversationHistory = mutableListOf<JSONObject>()

    /**
     * Kotlin runs property initializers and init blocks top to bottom, so this block must stay
     * below the _messages declaration or it would write to an uninitialized field.
     */
    init {
        _messages.value = listOf(
            AgentMessage(UUID.randomUUID().toString(), "Ready. Your phone has your back.", true)
        )
    }

    /**
     * Used only for the endpoint call; a connection that takes over 10 seconds or a read that
     * takes over 30 seconds throws, which sends send to the cloud fallback.
     */
    private val hermesClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * A getter, so the system property is read again on every request and can be changed at
     * runtime without rebuilding the service.
     */
    private val hermesEndpoint get() = System.getProperty("opal.hermes.endpoint") ?: "https://agent-host.example/v1/chat/completions"

    /**
     * The last text passed to send, kept so a later image upload can answer it; analyzeImage
     * clears it whether or not the analysis succeeds.
     */
    private var pendingImageQuestion: String? = null

    /**
     * The tag names listed here match branches in executeActions, so adding a capability needs
     * both a line here and a branch there; only callCloudAgent sends this prompt.
     */
    private val systemPrompt = """You are OpalOS — the intelligence layer running on the user's phone.
You manage focus sessions, sleep mode, entertainment budgets, app blocking, and system control.

System capabilities — embed action tags in your response to execute them:
- [ACTION:FOCUS:<minutes>] Start a timed focus session (blocks distractions, DND on)
- [ACTION:FOCUS_OFF] End the current focus session
- [ACTION:ENTERTAINMENT] Switch to entertainment mode (time-bounded by budget)
- [ACTION:KILL_DISTRACTIONS] Go home and block entertainment
- [ACTION:SLEEP] Enter sleep mode (DND, minimal notifications)
- [ACTION:WAKE] Exit sleep mode, restore normal operation
- [ACTION:SET_BUDGET:<minutes>] Set the daily entertainment budget
- [ACTION:LAUNCH:<package>] Launch an app by package name
- [ACTION:MESSAGE:<contact>:<text>] Send a message
- [ACTION:STATUS] Get current system status

Personality: Short, warm, opinionated. You care about the user's time and attention.
Phrases you like: "Go deep." "Make them count." "Your phone has your back."
One to three sentences max. Don't explain — act."""

    /**
     * Replies to this prompt are returned as they come and never go through executeActions, so an
     * image reply cannot trigger device actions.
     */
    private val visionSystemPrompt = """You are OpalOS visual analysis.
Inspect uploaded screenshots or photos and answer the user's most recent question only if the image contains the answer.
If there is no relevant question, briefly describe what is visible.
Never emit [ACTION:*] tags.
Never attempt to control the device.
Keep it short, concrete, and grounded in the image."""

    /**
     * The user turn goes into the history before any endpoint runs, because the local endpoint
     * builds its request from that history and not from its argument.
     */
    suspend fun send(userText: String) {
        _messages.value = _messages.value + AgentMessage(UUID.randomUUID().toString(), userText, false)
        _isThinking.value = true

        conversationHistory.add(JSONObject().apply {
            put("role", "user")
            put("content", userText)
        })
        // Saved so the next analyzeImage call can phrase its prompt around this question.
        pendingImageQuestion = userText

        try {
            // Try AgentClient first
            try {
                // When runTask returns normally, the reply has come only through onFinal, and the
                // return skips every fallback; the finally block below still clears isThinking.
                AgentClient.runTask(
                    task = userText,
                    onThought = { thought ->
                        _messages.value = _messages.value + AgentMessage(
                            UUID.randomUUID().toString(), thought, true, isThought = true
                        )
                    },
                    onFinal = { result ->
                        _messages.value = _messages.value.filter { !it.isThought }
                        conversationHistory.add(JSONObject().apply {
                            put("role", "assistant")
                            put("content", result)
                        })
                        _messages.value = _messages.value + AgentMessage(
                            UUID.randomUUID().toString(), result, true)
                    }
                )
                // If runTask throws, thought lines it already posted stay visible until the filter
                // in the steps below removes them.
                return // AgentClient handled it
            } catch (_: Exception) {
                // Fall through to direct endpoints
            }

            // Fallback chain: an endpoint failure or non-2xx status moves to the cloud agent, and
            // a cloud failure moves to the offline parser, which needs no network.
            val response = try {
                callLocalHermes(userText)
            } catch (e: Exception) {
                try {
                    callCloudAgent(userText)
                } catch (_: Exception) {
                    parseLocalIntent(userText)
                }
            }

            // Every path except AgentClient ends here, so tags from the endpoint, the cloud model
            // or the offline parser all run the same way, and only the cleaned text is stored and
            // shown.
            val cleanResponse = executeActions(response)

            conversationHistory.add(JSONObject().apply {
                put("role", "assistant")
                put("content", cleanResponse)
            })

            _messages.value = _messages.value.filter { !it.isThought } + AgentMessage(
                UUID.randomUUID().toString(), cleanResponse, true
            )
        } catch (e: Exception) {
            // Reached when executeActions or a history or list update throws, since every network
            // failure was already caught inside the chain above.
            _messages.value = _messages.value.filter { !it.isThought } + AgentMessage(
                UUID.randomUUID().toString(), "Something went wrong. Working offline.", true
            )
        } finally {
            _isThinking.value = false
        }
    }

    /**
     * Posts a placeholder user bubble, then returns the model reply or an error string; the same
     * text is also added to messages, so callers need not post it again.
     */
    suspend fun analyzeImage(imageBase64: String): String {
        _messages.value = _messages.value.filter { !it.isThought } + AgentMessage(
            UUID.randomUUID().toString(), "Uploaded an image", false
        )
        _isThinking.value = true

        return try {
            // Read once up front because the finally block clears the field whatever the outcome.
            val recentUserQuestion = pendingImageQuestion
            val prompt = buildString {
                append("Analyze this image.")
                if (!recentUserQuestion.isNullOrBlank()) {
                    append(" The user's most recent message was: ")
                    append(recentUserQuestion)
                    append(". Answer it only if the image contains the answer.")
                } else {
                    append(" Briefly describe what is visible.")
                }
            }

            // Trimmed so stray whitespace from the model does not reach the chat bubble or the
            // history.
            val response = openRouter.vision(
                systemPrompt = visionSystemPrompt,
                imageBase64 = imageBase64,
                prompt = prompt,
                stream = false
            ).trim()

            // Both history entries are added only after the vision call succeeds, so a failed
            // upload leaves no unanswered user turn for later endpoint calls.
            conversationHistory.add(JSONObject().apply {
                put("role", "user")
                put("content", "[User uploaded an image]")
            })
            conversationHistory.add(JSONObject().apply {
                put("role", "assistant")
                put("content", response)
            })

            _messages.value = _messages.value.filter { !it.isThought } + AgentMessage(
                UUID.randomUUID().toString(), response, true
            )

            response
        } catch (e: Exception) {
            val errorMsg = "Failed to analyze image: ${e.message}"
            _messages.value = _messages.value.filter { !it.isThought } + AgentMessage(
                UUID.randomUUID().toString(), errorMsg, true
            )
            errorMsg
        } finally {
            pendingImageQuestion = null
            _isThinking.value = false
        }
    }

    /**
     * Runs the tags in the order they appear and strips them from the text: for example,
     * "[ACTION:FOCUS:45]Go deep." calls enterFocusMode and startFocus(45) and returns "Go deep.".
     */
    private suspend fun executeActions(response: String): String {
        var cleanText = response
        // Group 1 is the action word (\w also matches underscores, as in SET_BUDGET); group 2 is
        // an optional parameter after a colon that cannot contain "]".
        val actionRegex = Regex("""\[ACTION:(\w+)(?::([^\]]+))?\]""")

        // Matches come from the unchanged response, so the replacements below never change which
        // tags are found or in what order.
        actionRegex.findAll(response).forEach { match ->
            val action = match.groupValues[1]
            // Kotlin returns an empty string for a group that took no part in the match, so a tag
            // without a parameter gives "" here and the defaults below apply.
            val params = match.groupValues.getOrNull(2) ?: ""

            when (action) {
                "FOCUS" -> {
                    val minutes = params.toIntOrNull() ?: 30
                    SystemActions.enterFocusMode()
                    ModeEngine.startFocus(minutes)
                }
                "FOCUS_OFF" -> {
                    SystemActions.exitFocusMode()
                    ModeEngine.endFocus()
                }
                "FOCUS_ON" -> SystemActions.enterFocusMode()
                "ENTERTAINMENT" -> SystemActions.enterEntertainmentMode()
                "KILL_DISTRACTIONS" -> SystemActions.killDistraction()
                "SLEEP" -> {
                    ModeEngine.enterSleep()
                    SystemController.setDndMode(true)
                }
                "WAKE" -> {
                    ModeEngine.wakeUp()
                    SystemController.setDndMode(false)
                }
                "SET_BUDGET" -> {
                    val minutes = params.toIntOrNull() ?: 60
                    ModeEngine.resetBudget(minutes)
                }
                "LAUNCH" -> {
                    if (params.isNotBlank()) SystemController.launchApp(params)
                }
                "MESSAGE" -> {
                    // "Sam:on my way" gives contact "Sam" and text "on my way"; the limit of 2
                    // lets the text keep any further colons, and a parameter with no colon sends
                    // nothing.
                    val msgParts = params.split(":", limit = 2)
                    if (msgParts.size == 2) SystemController.sendMessage(msgParts[0], msgParts[1])
                }
                "STATUS" -> {
                    // The status text replaces the tag where it stood, and the return@forEach
                    // skips the removal step below for this tag only.
                    cleanText = cleanText.replace(match.value, SystemController.getSystemStatus())
                    return@forEach
                }
            }

            // Unknown action words fall through to this step too, so they are removed without
            // doing anything; replace removes every identical copy, yet each copy still ran its
            // action once.
            cleanText = cleanText.replace(match.value, "").trim()
        }

        return cleanText.trim()
    }

    /**
     * Sends the recent history to the configurable endpoint with a snapshot of device state and
     * reads the reply from choices[0].message.content; network work runs on the IO dispatcher.
     */
    private suspend fun callLocalHermes(text: String): String = withContext(Dispatchers.IO) {
        val messages = JSONArray()
        // Holds up to the last 10 history entries, the current user turn included, because send
        // has already appended it.
        conversationHistory.takeLast(10).forEach { msg -> messages.put(msg) }

        val deviceContext = JSONObject().apply {
            val state = ModeEngine.state.value
            put("mode", state.currentMode.name.lowercase())
            put("budget_remaining", state.budgetRemaining)
            if (state.isFocusActive) put("focus_remaining", state.focusRemaining)
            put("battery", SystemController.getBatteryLevel())
            put("charging", SystemController.isCharging())

            val screen = OpalAccessibilityService.currentScreen.value
            // Foreground-app fields are sent only when the accessibility service has recorded a
            // package name.
            if (screen.packageName.isNotBlank()) {
                put("foreground_app", screen.packageName)
                put("app_section", screen.section)
                put("is_utility_section", screen.isUtility)
            }
            // Local clock time in 24-hour form, so the remote model can reason about time of day.
            put("time", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
        }

        val body = JSONObject().apply {
            put("messages", messages)
            put("device_context", deviceContext)
            put("session_id", "opal_phone")
            put("max_tokens", 512)
        }.toString()

        val request = Request.Builder()
            .url(hermesEndpoint)
            .addHeader("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        val response = hermesClient.newCall(request).execute()
        // The body is read before the status check, so a missing body throws with its own message
        // even on an error status.
        val responseBody = response.body?.string() ?: throw Exception("Empty response from Hermes")

        if (!response.isSuccessful) throw Exception("Hermes error: ${response.code}")

        val json = JSONObject(responseBody)
        json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }

    /**
     * Maps the last 20 history entries into ChatMessage objects; the system prompt goes in
     * separately, so the model can emit the action tags that executeActions runs.
     */
    private suspend fun callCloudAgent(text: String): String {
        val allMessages = conversationHistory.takeLast(20).map { msg ->
            ChatMessage(msg.getString("role"), msg.getString("content"))
        }
        return openRouter.chat(
            messages = allMessages,
            systemPrompt = systemPrompt,
            model = "anthropic/claude-sonnet-4.6",
            maxTokens = 512,
            temperature = 0.3f
        )
    }

    /**
     * Offline parser: the when takes the first branch whose pattern matches the whole lowercased,
     * trimmed text, so branch order decides what ambiguous input means; it returns a reply that
     * may start with an action tag.
     */
    private suspend fun parseLocalIntent(text: String): String {
        val lower = text.lowercase().trim()
        return when {
            lower.matches(Regex(""".*(?:focus|lock\s*in|deep\s*work|concentrate|grind).*?(\d+)\s*(?:min(?:ute)?s?).*""")) ||
            lower.matches(Regex(""".*?(\d+)\s*(?:min(?:ute)?s?).*(?:focus|lock\s*in|deep\s*work|concentrate).*""")) -> {
                // Takes the first run of digits anywhere in the text, so "focus for 45 minutes"
                // gives 45, and 30 is used only if no digits are found.
                val mins = Regex("""(\d+)""").find(lower)?.groupValues?.get(1)?.toIntOrNull() ?: 30
                "[ACTION:FOCUS:$mins]Locked in for $mins minutes. Go deep."
            }
            // Must come before the generic focus branch, since "stop focus" also contains "focus"
            // and would otherwise start a 30-minute session.
            lower.matches(Regex(""".*(?:stop\s*focus|end\s*focus|done\s*focus|unfocus|done\s*working|end\s*session|stop\s*session|done\s*concentrating|exit\s*focus).*""")) ||
            lower.matches(Regex("""^(?:break|break\s*time|take\s*a?\s*break|i'?m\s*done|done|finished)$""")) ->
                "[ACTION:FOCUS_OFF]Focus session ended. Good work."
            lower.matches(Regex(""".*(?:focus|deep\s*work|lock\s*in|concentrate|grind|heads?\s*down|zone\s*in|do\s*not\s*disturb|dnd).*""")) ->
                "[ACTION:FOCUS:30]Focus mode — 30 minutes. Distractions blocked. Go deep."
            lower.matches(Regex(""".*(?:entertain(?:ment)?|play\s*(?:time|mode)?|browse(?!r)|scroll|relax|chill|vibe|unwind|fun\s*time|free\s*time|leisure|goof\s*off|mess\s*around).*""")) -> {
                // The budget is read when the reply is built, before executeActions switches
                // modes.
                val budget = ModeEngine.state.value.budgetRemaining
                "[ACTION:ENTERTAINMENT]Entertainment mode. $budget minutes left. Make them count."
            }
            lower.matches(Regex(""".*(?:kill|nuke|destroy|wipe|obliterate|murder)\s*(?:all\s*)?(?:the\s*)?(?:distraction|app|everything|them|it)s?.*""")) ||
            lower.matches(Regex(""".*(?:stop|close|shut|block)\s*(?:all\s*)?(?:the\s*)?(?:distraction|entertainment)s?.*""")) ||
            lower.matches(Regex("""^(?:kill\s*it|nuke\s*it|nuke|kill)$""")) ->
                "[ACTION:KILL_DISTRACTIONS]Nuked. Entertainment blocked."
            lower.matches(Regex(""".*(?:sleep\s*mode|bedtime|goodnight|good\s*night|night\s*mode|wind\s*down|going\s*to\s*(?:sleep|bed)|time\s*(?:for|to)\s*(?:sleep|bed)).*""")) ->
                "[ACTION:SLEEP]Sleep mode on. Goodnight — your phone will be quiet."
            lower.matches(Regex(""".*(?:wake\s*(?:up|mode)?|good\s*morning|morning\s*mode|rise\s*(?:and|&)\s*shine|i'?m\s*(?:up|awake)|start\s*(?:the|my)\s*day).*""")) ||
            lower == "morning" ->
                "[ACTION:WAKE]Good morning. Your phone has your back."
            lower.matches(Regex(""".*(?:set|change|update|make|give\s*me)\s*(?:my\s*)?(?:entertainment\s*)?budget\s*(?:to\s*)?(?:at\s*)?(\d+)\s*(?:min(?:ute)?s?).*""")) ||
            lower.matches(Regex(""".*budget\s*(?:to\s*|=\s*|:\s*)?(\d+)\s*(?:min(?:ute)?s?).*""")) ||
            lower.matches(Regex(""".*(?:allow|limit)\s*(?:me\s*)?(\d+)\s*(?:min(?:ute)?s?)\s*(?:of\s*)?(?:entertainment|fun|screen|play).*""")) -> {
                // Like the focus branch, it uses the first number in the text, with 60 as the
                // default.
                val mins = Regex("""(\d+)""").find(lower)?.groupValues?.get(1)?.toIntOrNull() ?: 60
                "[ACTION:SET_BUDGET:$mins]Entertainment budget set to $mins minutes. Make them count."
            }
            lower.matches(Regex("""^(?:open|launch|start|run|show|go\s*to)\s+(.+)$""")) -> {
                // The same pattern runs again to pull out the app text; it cannot be blank,
                // because the input is trimmed and .+ must end on a non-space character.
                val rawApp = Regex("""^(?:open|launch|start|run|show|go\s*to)\s+(.+)$""")
                    .find(lower)?.groupValues?.get(1)?.trim() ?: ""
                val pkg = resolveAppPackage(rawApp)
                if (pkg != null) {
                    val displayName = rawApp.replaceFirstChar { it.uppercase() }
                    "[ACTION:LAUNCH:$pkg]Opening $displayName."
                } else {
                    "Don't know that app. Try the package name, like \"open com.example.app\"."
                }
            }
            lower.matches(Regex(""".*(?:status|how\s*am\s*i|what.?s\s*up|how.?s\s*(?:it|my|the)\s*(?:going|day|phone|screen)|overview|report|stats|dashboard|how\s*(?:much|long)|what\s*did\s*i|screen\s*time).*""")) -> {
                // The status text is appended as it comes, and the focus line goes after it only
                // while a session is active.
                val status = SystemController.getSystemStatus()
                val state = ModeEngine.state.value
                buildString {
                    append(status)
                    if (state.isFocusActive) append("Focus: ${state.focusRemaining} min remaining\n")
                }
            }
            lower.matches(Regex(""".*(?:what\s*time|time\s*is|schedule|calendar|today|my\s*day|what.?s\s*(?:on\s*)?today|agenda|what.?s\s*happening).*""")) ->
                "It's ${SimpleDateFormat("h:mm a").format(Date())}. No calendar connected yet — that's coming."
            lower.matches(Regex(""".*(?:message|text|tell|send\s*(?:a\s*)?(?:text|message|sms)).*""")) ->
                "Messaging isn't wired up yet. Soon."
            lower.matches(Regex(""".*(?:who\s*are\s*you|what\s*are\s*you|what\s*can\s*you|about\s*you|about\s*opal|what\s*is\s*opal).*""")) ->
                "I'm OpalOS. Your phone's mind. I manage focus, sleep, budgets, and distractions so you stay intentional. Tell me what you need."
            lower.matches(Regex(""".*(?:help|commands|what\s*(?:do|can)\s*you\s*do|options|menu|how\s*(?:do|does)\s*(?:this|it)\s*work).*""")) ->
                buildString {
                    append("Here's what I do:\n")
                    append("• \"Focus for 45 minutes\" — timed deep work\n")
                    append("• \"Stop focus\" / \"Break\" — end session\n")
                    append("• \"Entertainment\" — bounded fun time\n")
                    append("• \"Kill distractions\" — block entertainment\n")
                    append("• \"Sleep mode\" / \"Wake up\"\n")
                    append("• \"Set budget 30 minutes\" — daily entertainment limit\n")
                    append("• \"Open [app]\" — launch any app\n")
                    append("• \"Status\" — see where you stand")
                }
            // Anchored only at the start, so "thanks a lot" matches but "ok thanks" does not.
            lower.matches(Regex("""^(?:thanks?|thank\s*you|thx|ty|cheers|appreciate\s*it).*$""")) ->
                "Anytime. Your phone has your back."
            lower.matches(Regex(""".*(?:good\s*job|nice|great|awesome|perfect|love\s*(?:it|you|this)|you'?re\s*(?:the\s*)?best|sick|dope|fire).*""")) ->
                "Appreciate that. Let's keep it going."
            lower.matches(Regex("""^(?:hi|hey|hello|yo|sup|what'?s\s*up|howdy|hola)$""")) ->
                "Hey. What do you need?"
            else -> "Not sure about that one. Try \"help\" to see what I can do."
        }
    }

    /**
     * Adds an assistant bubble and removes any thought lines, but leaves conversationHistory
     * unchanged, so later endpoint calls never see this text.
     */
    fun postAgentMessage(text: String) {
        _messages.value = _messages.value.filter { !it.isThought } +
            AgentMessage(UUID.randomUUID().toString(), text, true)
    }

    // App name → package name resolution
    private fun resolveAppPackage(appName: String): String? {
        // Removes a leading "the" and a trailing "app", so "the spotify app" becomes "spotify";
        // any text with a dot is then returned as a package name, lowercased.
        val lower = appName.lowercase().trim().replace(Regex("""^the\s+"""), "")
            .replace(Regex("""\s+app$"""), "").trim()
        // If it looks like a package already, use it directly
        if (lower.contains(".")) return lower
        // Tries an exact key, then the first key found as a whole word in the input ("spotify
        // please" gives spotify), then the first key that contains the input ("tik" gives tiktok);
        // null means nothing matched.
        return appPackages[lower] ?: appPackages.entries.firstOrNull { Regex("""\b${Regex.escape(it.key)}\b""").containsMatchIn(lower) }?.value
            ?: appPackages.entries.firstOrNull { it.key.contains(lower) }?.value
    }

    /**
     * mapOf keeps insertion order, so when several keys fit the word or substring lookups, the
     * entry listed first here wins.
     */
    private val appPackages = mapOf(
        "twitter" to "com.twitter.android", "x" to "com.twitter.android",
        "instagram" to "com.instagram.android", "insta" to "com.instagram.android",
        "tiktok" to "com.zhiliaoapp.musically",
        "youtube" to "com.google.android.youtube", "yt" to "com.google.android.youtube",
        "reddit" to "com.reddit.frontpage",
        "snapchat" to "com.snapchat.android", "snap" to "com.snapchat.android",
        "spotify" to "com.spotify.music",
        "chrome" to "com.android.chrome", "browser" to "com.android.chrome",
        "firefox" to "org.mozilla.firefox",
        "gmail" to "com.google.android.gm", "email" to "com.google.android.gm", "mail" to "com.google.android.gm",
        "maps" to "com.google.android.apps.maps",
        "camera" to "com.android.camera2",
        "photos" to "com.google.android.apps.photos", "gallery" to "com.google.android.apps.photos",
        "phone" to "com.android.dialer", "dialer" to "com.android.dialer",
        "messages" to "com.google.android.apps.messaging", "sms" to "com.google.android.apps.messaging",
        "settings" to "com.android.settings",
        "calculator" to "com.google.android.calculator", "calc" to "com.google.android.calculator",
        "clock" to "com.google.android.deskclock", "alarm" to "com.google.android.deskclock",
        "timer" to "com.google.android.deskclock",
        "calendar" to "com.google.android.calendar",
        "files" to "com.google.android.documentsui",
        "notes" to "com.google.android.keep", "keep" to "com.google.android.keep",
        "drive" to "com.google.android.apps.docs",
        "docs" to "com.google.android.apps.docs.editors.docs",
        "sheets" to "com.google.android.apps.docs.editors.sheets",
        "slides" to "com.google.android.apps.docs.editors.slides",
        "whatsapp" to "com.whatsapp",
        "telegram" to "org.telegram.messenger",
        "signal" to "org.thoughtcrime.securesms",
        "discord" to "com.discord",
        "slack" to "com.Slack",
        "notion" to "notion.id",
        "obsidian" to "md.obsidian",
        "kindle" to "com.amazon.kindle",
        "podcasts" to "com.google.android.apps.podcasts", "podcast" to "com.google.android.apps.podcasts",
        "music" to "com.spotify.music",
        "netflix" to "com.netflix.mediaclient",
        "twitch" to "tv.twitch.android.app",
        "pinterest" to "com.pinterest",
        "linkedin" to "com.linkedin.android",
        "facebook" to "com.facebook.katana", "fb" to "com.facebook.katana",
        "messenger" to "com.facebook.orca",
        "threads" to "com.instagram.barcelona",
        "uber" to "com.ubercab",
        "lyft" to "com.lyft.android",
        "venmo" to "com.venmo",
        "cashapp" to "com.squareup.cash",
        "paypal" to "com.paypal.android.p2pmobile"
    )
}
