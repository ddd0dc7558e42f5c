package com.calvelix.os.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.system.SystemController
import com.calvelix.os.ui.theme.OpalMode
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Accessibility service for screen state awareness:
 * - Detect current foreground app
 * - Track foreground time per app
 * - Detect sections inside entertainment apps (e.g. Instagram Feed vs Reels vs Explore)
 * - In Utility mode: detect non-utility sections inside utility apps → signal overlay
 * - Capture notification content for triage
 */
class OpalAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "OpalAccessibility"
        private var instance: OpalAccessibilityService? = null

        private val _notifications = MutableStateFlow<List<TriagedNotification>>(emptyList())
        val notifications: StateFlow<List<TriagedNotification>> = _notifications.asStateFlow()

        private val _currentApp = MutableStateFlow("")
        val currentApp: StateFlow<String> = _currentApp.asStateFlow()

        private val messagingApps = setOf(
            "com.whatsapp", "org.telegram.messenger", "com.facebook.orca",
            "com.google.android.apps.messaging", "com.apple.MobileSMS",
        )
        private val entertainmentApps = setOf(
            "com.instagram.android", "com.google.android.youtube",
            "com.zhiliaoapp.musically", "com.twitter.android",
            "com.reddit.frontpage", "com.snapchat.android",
        )
        private val noiseApps = setOf(
            "com.amazon.mShop.android.shopping", "com.ubercab.eats",
            "com.spotify.music",
        )

        // ── Foreground usage tracking ──
        // Accumulates seconds per package name since service started
        private val _usageTime = MutableStateFlow<Map<String, Long>>(emptyMap())
        val usageTime: StateFlow<Map<String, Long>> = _usageTime.asStateFlow()

        private var lastForegroundApp: String = ""
        private var lastForegroundChange: Long = 0L

        // ── Screen section detection ──
        data class AppScreenInfo(
            val packageName: String,
            val section: String,
            val isUtility: Boolean,
        )

        /**
         * Starts as a utility "unknown" screen, so nothing is filtered before the first
         * entertainment window.
         */
        private val _currentScreen = MutableStateFlow(AppScreenInfo("", "unknown", true))
        val currentScreen: StateFlow<AppScreenInfo> = _currentScreen.asStateFlow()

        /** Whether content filters should be active (entertainment section detected) */
        private val _shouldFilter = MutableStateFlow(false)
        val shouldFilter: StateFlow<Boolean> = _shouldFilter.asStateFlow()

        fun getScreenTextStatic(maxChars: Int = 500): String {
            /**
             * Returns "" until a service instance has connected, or after it was destroyed.
             */
            return instance?.getScreenText(maxChars) ?: ""
        }

        // ── Overlay dismiss ──
        private var serviceContext: Context? = null

        /** Dismiss the overlay when user is in a utility section */
        fun dismissOverlayIfUtility() {
            // No-op until onServiceConnected has stored a context.
            val ctx = serviceContext ?: return
            val screen = _currentScreen.value
            if (screen.isUtility) {
                val intent = Intent(ctx, OverlayService::class.java).apply {
                    action = "com.calvelix.os.action.DISMISS"
                }
                ctx.startService(intent)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // Events without a package name are ignored, so they neither end a usage session
                // nor change the filter.
                val pkg = event.packageName?.toString() ?: return
                handleWindowStateChanged(pkg)
            }

            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Re-evaluate section on content changes (in-app tab switches generate these)
                val pkg = event.packageName?.toString() ?: return
                // Content changes are only examined for entertainment apps. Other apps change
                // state only on window changes.
                if (pkg in entertainmentApps) {
                    handleContentChanged(pkg)
                }
            }

            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> {
                triageNotification(event)
            }
        }
    }

    // ── Debounce: don't process rapid-fire TYPE_WINDOW_CONTENT_CHANGED events ──
    private val lastContentChangeTime = mutableMapOf<String, Long>()
    /**
     * Applied per package in handleContentChanged. It does not throttle window state changes.
     */
    private val CONTENT_CHANGE_THROTTLE_MS = 2000L

    // ═══════════════════════════════════════════════════════
    // Foreground Usage Tracking + Screen Section Detection
    // ═══════════════════════════════════════════════════════

    private fun handleWindowStateChanged(pkg: String) {
        val now = System.currentTimeMillis()

        // Close out time for the previous foreground app
        if (lastForegroundApp.isNotEmpty() && lastForegroundChange > 0 && pkg != lastForegroundApp) {
            // Whole seconds, truncated: a 2,500 ms session adds 2 s, and a session under 1,000 ms
            // adds nothing. The current app's running session is only counted once a different
            // package takes the foreground.
            val elapsed = (now - lastForegroundChange) / 1000
            if (elapsed > 0) {
                // Builds a new map and assigns it, so StateFlow sees a value unequal to the old
                // one and emits. Mutating the existing map in place would not notify collectors.
                val current = _usageTime.value.toMutableMap()
                current[lastForegroundApp] = (current[lastForegroundApp] ?: 0L) + elapsed
                _usageTime.value = current
            }
        }

        // Start new tracking session if app changed
        if (pkg != lastForegroundApp) {
            lastForegroundApp = pkg
            lastForegroundChange = now
        }

        // Set on every window event, even when the package did not change.
        _currentApp.value = pkg

        // ── Screen section detection for entertainment apps ──
        if (pkg in entertainmentApps) {
            // Failure to read the window is treated like no window, so detection falls back to
            // "unknown".
            val rootNode = try { rootInActiveWindow } catch (_: Exception) { null }
            try {
                val section = detectAppSection(pkg, rootNode)
                val utility = isUtilitySection(pkg, section)

                _currentScreen.value = AppScreenInfo(
                    packageName = pkg,
                    section = section,
                    isUtility = utility,
                )

                // Determine filter activation based on current mode + section
                val currentMode = ModeEngine.state.value.currentMode
                // Outside UTILITY mode, every window change into an entertainment app turns
                // filtering on, whatever section was detected.
                when (currentMode) {
                    OpalMode.ENTERTAINMENT -> {
                        // In Entertainment: content filter always active
                        _shouldFilter.value = true
                        Log.d(TAG, "ENTERTAINMENT mode: section '$section' in $pkg → content filter active")
                    }
                    OpalMode.UTILITY -> {
                        // In Utility: only filter NON-utility sections (e.g. Reels)
                        if (!utility) {
                            _shouldFilter.value = true
                            Log.d(TAG, "UTILITY mode: non-utility section '$section' in $pkg → redirect")
                        } else {
                            _shouldFilter.value = false
                            // Runs after _currentScreen was set above, so the dismiss check reads
                            // this section's isUtility, which is true on this branch.
                            dismissOverlayIfUtility()
                            Log.d(TAG, "UTILITY mode: utility section '$section' in $pkg → allowed")
                        }
                    }
                    OpalMode.FOCUS -> {
                        // In Focus: block all entertainment sections
                        _shouldFilter.value = true
                        Log.d(TAG, "FOCUS mode: entertainment app $pkg blocked")
                    }
                    OpalMode.SLEEP -> {
                        // In Sleep: block all entertainment sections
                        _shouldFilter.value = true
                        Log.d(TAG, "SLEEP mode: entertainment app $pkg blocked")
                    }
                }
            } finally {
                // Released in finally so the root node is recycled even if detection or the mode
                // lookup throws.
                rootNode?.let { try { it.recycle() } catch (_: Exception) {} }
            }
        } else {
            _shouldFilter.value = false
            // Only update screen info on explicit window change away from entertainment app
            // (e.g., user switched from Instagram to Chrome)
            if (_currentScreen.value.packageName in entertainmentApps) {
                _currentScreen.value = AppScreenInfo(
                    packageName = pkg,
                    section = "unknown",
                    isUtility = true,
                )
            }
        }
    }

    /**
     * Handle content change events in an entertainment app.
     * Throttled per package to skip rapid-fire events.
     */
    private fun handleContentChanged(pkg: String) {
        val now = System.currentTimeMillis()
        val lastChange = lastContentChangeTime[pkg] ?: 0L
        // The first event per package always passes because the default is 0. With accepted events
        // at 0 ms, later events at 1,500 ms are dropped and one at 2,100 ms is processed. The
        // window restarts from the last accepted event.
        if (now - lastChange < CONTENT_CHANGE_THROTTLE_MS) return
        lastContentChangeTime[pkg] = now

        val rootNode = try { rootInActiveWindow } catch (_: Exception) { null }
        try {
            val section = detectAppSection(pkg, rootNode)
            val utility = isUtilitySection(pkg, section)

            // Only update if section actually changed
            if (_currentScreen.value.packageName != pkg || _currentScreen.value.section != section) {
                _currentScreen.value = AppScreenInfo(
                    packageName = pkg,
                    section = section,
                    isUtility = utility,
                )

                val currentMode = ModeEngine.state.value.currentMode
                when (currentMode) {
                    OpalMode.UTILITY -> {
                        if (!utility) {
                            _shouldFilter.value = true
                        } else {
                            _shouldFilter.value = false
                            dismissOverlayIfUtility()
                        }
                    }
                    OpalMode.ENTERTAINMENT -> _shouldFilter.value = true
                    OpalMode.FOCUS -> _shouldFilter.value = true
                    OpalMode.SLEEP -> _shouldFilter.value = true
                }

                Log.d(TAG, "Content nav detected: $pkg → '$section' (utility=$utility)")
            }
        } finally {
            rootNode?.let { try { it.recycle() } catch (_: Exception) {} }
        }
    }

    /**
     * Detect current section within an entertainment app by reading the accessibility node tree.
     * Uses breadth-first traversal with depth limit to avoid performance issues.
     */
    private fun detectAppSection(packageName: String, rootNode: AccessibilityNodeInfo?): String {
        // A missing root yields "unknown". No package's utility set contains it, so the screen is
        // treated as non-utility.
        if (rootNode == null) return "unknown"

        return when (packageName) {
            "com.instagram.android" -> detectInstagramSection(rootNode)
            "com.google.android.youtube" -> detectYouTubeSection(rootNode)
            "com.zhiliaoapp.musically" -> detectTikTokSection(rootNode)
            "com.reddit.frontpage" -> detectRedditSection(rootNode)
            "com.twitter.android" -> detectTwitterSection(rootNode)
            "com.snapchat.android" -> "camera" // Snapchat defaults to camera
            else -> "unknown"
        }
    }

    /**
     * Instagram section detection.
     * First looks for a selected bottom-nav tab (view id containing "tab_icon"/"tab_bar"),
     * then falls back to keyword matching over all descriptions and text.
     */
    private fun detectInstagramSection(root: AccessibilityNodeInfo): String {
        // Collect content descriptions of selected tab nodes
        val tabDescriptions = collectNodeInfo(root) { node ->
            val resId = node.viewIdResourceName ?: ""
            val desc = node.contentDescription?.toString() ?: ""
            // Look for selected tab indicators
            if ((resId.contains("tab_icon") || resId.contains("tab_bar")) &&
                (node.isSelected || node.isChecked)) {
                desc
            } else null
        }

        // Check which tab is selected
        for (desc in tabDescriptions) {
            // Locale.ROOT keeps the lowercase result the same on every device locale, for example
            // avoiding the Turkish dotless i.
            val d = desc.lowercase(Locale.ROOT)
            // Per description, the first matching rule wins. "direct" is tested before "search",
            // and "home" last. Descriptions are tried in breadth-first order.
            when {
                d.contains("direct") || d.contains("messenger") -> return "dms"
                d.contains("search") || d.contains("explore") -> return "explore"
                d.contains("reel") -> return "reels"
                d.contains("shop") -> return "shop"
                d.contains("profile") -> return "profile_self"
                d.contains("home") -> return "feed"
            }
        }

        // Fallback: keyword scan over all descriptions and text
        val allDescs = collectNodeInfo(root) { it.contentDescription?.toString() }
        val allText = collectNodeInfo(root) { it.text?.toString() }
        val combined = (allDescs + allText).joinToString(" ").lowercase(Locale.ROOT)

        // Heuristic: if we see "direct messaging" or messenger-specific text → DMs
        if (combined.contains("direct") || combined.contains("send message")) return "dms"
        // Search together with explore → Explore
        if (combined.contains("search") && combined.contains("explore")) return "explore"
        // Reels has specific indicators
        if (combined.contains("reels")) return "reels"
        // Stories bar
        if (combined.contains("stories")) return "stories"
        // Default: if we're in Instagram at all, it's probably feed
        return "feed"
    }

    /**
     * YouTube section detection.
     * Shorts player is recognised by class name, search by its edit text view id.
     */
    private fun detectYouTubeSection(root: AccessibilityNodeInfo): String {
        // Check for Shorts player
        val allClassNames = collectNodeInfo(root) { it.className?.toString() }
        // Checked before the selected tab, so an open Shorts player wins even while the Home tab
        // reads as selected. The match is case-sensitive: "ShortsPlayer" or lowercase "shorts".
        if (allClassNames.any { it.contains("ShortsPlayer") || it.contains("shorts") }) {
            return "shorts"
        }

        // Check selected tab in bottom nav
        val selectedTab = collectNodeInfo(root) { node ->
            val desc = node.contentDescription?.toString() ?: ""
            val resId = node.viewIdResourceName ?: ""
            if ((node.isSelected || node.isChecked)) {
                when {
                    desc.lowercase(Locale.ROOT).contains("home") || resId.contains("menu_item_home") -> "home"
                    desc.lowercase(Locale.ROOT).contains("shorts") || resId.contains("menu_item_shorts") -> "shorts"
                    desc.lowercase(Locale.ROOT).contains("subscriptions") || resId.contains("menu_item_subscriptions") -> "subscriptions"
                    desc.lowercase(Locale.ROOT).contains("library") || resId.contains("menu_item_library") -> "library"
                    else -> null
                }
            } else null
        }.firstOrNull()

        if (selectedTab != null) return selectedTab

        // Check for search screen, then watch page
        val resIds = collectNodeInfo(root) { it.viewIdResourceName }
        if (resIds.any { it.contains("search_edit_text") || it.contains("search_query") }) {
            return "search"
        }
        if (resIds.any { it.contains("player_view") || it.contains("watch_panel") }) {
            return "watch"
        }

        // Fallback: keyword scan over descriptions and text
        val allDescs = collectNodeInfo(root) { it.contentDescription?.toString()?.lowercase(Locale.ROOT) }
        val allText = collectNodeInfo(root) { it.text?.toString()?.lowercase(Locale.ROOT) }
        val combined = (allDescs + allText).joinToString(" ")

        return when {
            combined.contains("search") -> "search"
            combined.contains("shorts") -> "shorts"
            combined.contains("subscriptions") -> "subscriptions"
            combined.contains("library") -> "library"
            combined.contains("trending") -> "trending"
            else -> "home"
        }
    }

    /**
     * Twitter/X section detection.
     * Bottom nav items have content descriptions like "Home Timeline", "Explore", "Messages"...
     */
    private fun detectTwitterSection(root: AccessibilityNodeInfo): String {
        val tabDescs = collectNodeInfo(root) { node ->
            val desc = node.contentDescription?.toString() ?: ""
            if (desc.isNotEmpty()) desc else null
        }

        // Find selected tab
        val selectedDescs = collectNodeInfo(root) { node ->
            if (node.isSelected || node.isChecked) {
                node.contentDescription?.toString()
            } else null
        }

        for (desc in selectedDescs) {
            val d = desc.lowercase(Locale.ROOT)
            when {
                d.contains("messages") || d.contains("direct message") -> return "messages"
                d.contains("notifications") -> return "notifications"
                d.contains("search") || d.contains("explore") -> return "explore"
                d.contains("home") -> return "for_you"
            }
        }

        // Fallback: analyze all nav descriptions
        val combined = tabDescs.joinToString(" ").lowercase(Locale.ROOT)
        // The default is "for_you", so a window whose descriptions match nothing counts as the
        // home timeline.
        return when {
            combined.contains("messages") || combined.contains("direct message") -> "messages"
            combined.contains("notifications") -> "notifications"
            combined.contains("search and explore") -> "explore"
            combined.contains("home timeline") -> "for_you"
            combined.contains("following") -> "following"
            combined.contains("for you") -> "for_you"
            combined.contains("trending") -> "trending"
            else -> "for_you"
        }
    }

    /**
     * TikTok section detection.
     * Inbox, Discover, Profile, Following, For You.
     */
    private fun detectTikTokSection(root: AccessibilityNodeInfo): String {
        val selected = collectNodeInfo(root) { node ->
            if (node.isSelected || node.isChecked) {
                // The content description is preferred. Text is used only when the description is
                // null.
                node.contentDescription?.toString() ?: node.text?.toString()
            } else null
        }

        for (desc in selected) {
            val d = desc.lowercase(Locale.ROOT)
            when {
                d.contains("inbox") || d.contains("messages") -> return "inbox"
                d.contains("discover") -> return "discover"
                d.contains("profile") -> return "profile"
                d.contains("following") -> return "following"
                d.contains("for you") || d.contains("home") -> return "for_you"
            }
        }

        // Check descriptions
        val allDescs = collectNodeInfo(root) { node ->
            (node.contentDescription?.toString() ?: "") + " " + (node.text?.toString() ?: "")
        }
        val combined = allDescs.joinToString(" ").lowercase(Locale.ROOT)

        return when {
            combined.contains("inbox") -> "inbox"
            combined.contains("discover") -> "discover"
            combined.contains("following") -> "following"
            else -> "for_you"
        }
    }

    /**
     * Reddit section detection.
     * Selected nav item first, then search view ids, then keyword scan.
     */
    private fun detectRedditSection(root: AccessibilityNodeInfo): String {
        val selected = collectNodeInfo(root) { node ->
            if (node.isSelected || node.isChecked) {
                node.contentDescription?.toString() ?: node.text?.toString()
            } else null
        }

        for (desc in selected) {
            val d = desc.lowercase(Locale.ROOT)
            when {
                d.contains("inbox") || d.contains("notifications") -> return "inbox"
                d.contains("search") || d.contains("discover") -> return "search"
                d.contains("popular") -> return "popular"
                // Substring match, reached only by descriptions that matched none of the inbox,
                // search or popular rules above.
                d.contains("all") -> return "all"
                d.contains("home") -> return "home"
            }
        }

        // Check for search-related view ids
        val resIds = collectNodeInfo(root) { it.viewIdResourceName }
        // Any view id containing "search" wins before the keyword scan, even on screens that
        // merely host a search field.
        if (resIds.any { it.contains("search") }) return "search"

        val allText = collectNodeInfo(root) { node ->
            (node.contentDescription?.toString() ?: "") + " " + (node.text?.toString() ?: "")
        }
        val combined = allText.joinToString(" ").lowercase(Locale.ROOT)

        return when {
            combined.contains("inbox") -> "inbox"
            combined.contains("search") || combined.contains("discover") -> "search"
            combined.contains("popular") -> "popular"
            combined.contains("all") && combined.contains("subreddit") -> "all"
            else -> "home"
        }
    }

    // ═══════════════════════════════════════════════════════
    // Node Tree Utilities
    // ═══════════════════════════════════════════════════════

    /**
     * Collect info from a node tree using breadth-first traversal.
     * Returns the non-null results of the extractor function.
     * Limits depth to avoid performance issues on deep trees.
     */
    private fun <T : Any> collectNodeInfo(
        root: AccessibilityNodeInfo,
        maxDepth: Int = 10,
        extractor: (AccessibilityNodeInfo) -> T?,
    ): List<T> {
        val results = mutableListOf<T>()
        val queue = ArrayDeque<Pair<AccessibilityNodeInfo, Int>>()
        queue.add(root to 0)

        while (queue.isNotEmpty()) {
            // The root is depth 0. Nodes down to depth 10 are visited, but children of depth-10
            // nodes are never queued.
            val (node, depth) = queue.removeFirst()
            try {
                extractor(node)?.let { results.add(it) }

                if (depth < maxDepth) {
                    val childCount = node.childCount
                    for (i in 0 until childCount) {
                        val child = node.getChild(i)
                        if (child != null) {
                            queue.add(child to depth + 1)
                        }
                    }
                }
            } catch (e: Exception) {
                // One failing node is logged and skipped. Traversal continues with the rest of the
                // queue.
                Log.w(TAG, "Error traversing node tree", e)
            } finally {
                // Each child is recycled once read. The root is recycled by its caller.
                if (node !== root) try { node.recycle() } catch (_: Exception) {}
            }
        }
        return results
    }

    /**
     * Check if a section within an app is "utility" (user-intentional) or "entertainment".
     * Utility sections pass through even in Utility mode.
     * Entertainment sections (Feed/Reels/Shorts/FYP/Home) get redirected in Utility mode.
     */
    private fun isUtilitySection(packageName: String, section: String): Boolean {
        return when (packageName) {
            "com.instagram.android" -> section in setOf("dms", "profile_self")
            "com.google.android.youtube" -> section in setOf("search", "subscriptions", "library", "watch")
            "com.zhiliaoapp.musically" -> section == "inbox"
            "com.twitter.android" -> section in setOf("messages", "notifications", "following")
            "com.reddit.frontpage" -> section in setOf("inbox", "search")
            else -> false // Unknown sections default to entertainment (safe)
        }
    }

    /**
     * Extract visible text from the active window for AI content filtering.
     * Traverses the accessibility node tree and collects visible text content.
     */
    fun getScreenText(maxChars: Int = 500): String {
        val rootNode = try {
            rootInActiveWindow
        } catch (_: Exception) {
            null
        } ?: return ""

        return try {
            val sb = StringBuilder()
            collectScreenText(rootNode, sb, maxChars)
            sb.toString()
        } finally {
            try { rootNode.recycle() } catch (_: Exception) {}
        }
    }

    private fun collectScreenText(
        node: AccessibilityNodeInfo,
        builder: StringBuilder,
        maxChars: Int,
        depth: Int = 0,
    ) {
        // Depths 0 to 12 are visited. A maxChars of 0 returns at once with empty text.
        if (builder.length >= maxChars || depth > 12) return

        try {
            val text = node.text
            if (text != null) {
                val str = text.toString()
                // Strings are added whole or not at all. With maxChars 500 and 480 chars
                // collected, a 30-char string is skipped, but a later 10-char one still fits,
                // giving 491 with the separating space.
                if (str.isNotBlank() && builder.length + str.length <= maxChars) {
                    if (builder.isNotEmpty()) builder.append(" ")
                    builder.append(str)
                }
            }

            for (i in 0 until node.childCount) {
                if (builder.length >= maxChars) break
                val child = node.getChild(i) ?: continue
                try {
                    collectScreenText(child, builder, maxChars, depth + 1)
                } finally {
                    // Each child is recycled after its subtree is walked. The root is recycled by
                    // getScreenText.
                    try { child.recycle() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error collecting screen text", e)
        }
    }

    override fun onInterrupt() {}

    // ═══════════════════════════════════════════════════════
    // Notification Triage
    // ═══════════════════════════════════════════════════════

    private fun triageNotification(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        val text = event.text?.joinToString(" ") ?: ""

        // First match wins. A package in messagingApps is IMMEDIATE even if listed elsewhere, and
        // anything unlisted goes to the digest.
        val priority = when {
            pkg in messagingApps -> NotificationPriority.IMMEDIATE
            pkg in noiseApps -> NotificationPriority.DROP
            pkg in entertainmentApps -> NotificationPriority.DIGEST
            pkg == "com.android.dialer" || pkg == "com.google.android.dialer" -> NotificationPriority.IMMEDIATE
            else -> NotificationPriority.DIGEST
        }

        if (priority != NotificationPriority.DROP) {
            val triaged = TriagedNotification(
                packageName = pkg,
                title = "",
                text = text,
                priority = priority,
            )
            // Keeps only the newest 50 notifications. DROP notifications are never stored.
            _notifications.value = (_notifications.value + triaged).takeLast(50)
        }
    }

    /** Get total foreground time for an app in minutes (for screen time limit checks) */
    fun getUsageMinutes(packageName: String): Int {
        // Integer division: 119 s reports 1 minute. The still-open foreground session is not
        // included.
        return ((_usageTime.value[packageName] ?: 0L) / 60).toInt()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Published here, so the static helpers only work once the system has bound the service.
        instance = this
        serviceContext = this
        SystemController.init(this)
        Log.d(TAG, "OpalAccessibilityService connected")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only clears the static state when it still points at this instance. A newer connected
        // instance keeps its reference and its SystemController.
        if (instance == this) {
            instance = null
            serviceContext = null
            SystemController.release()
        }
    }
}
