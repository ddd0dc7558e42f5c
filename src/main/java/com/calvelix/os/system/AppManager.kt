/*
 * AppManager is a singleton that asks PackageManager for every launcher activity, turns each into
 * an OpalApp tagged with a category from three fixed package sets and an optional deep-link URI,
 * and caches that list. The category properties and findApp read only the cache, and they throw
 * until init has run at least once. refresh rebuilds the cache by running init again. Launching
 * does not use the cache: utility mode tries a VIEW intent on the mapped URI, limited to the
 * target package, and falls back to the package's normal launch intent.
 */
package com.calvelix.os.system

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log

// ============================================================================
// App Discovery & Categorization Engine
// ============================================================================

/**
 * Discovers launchable apps, categorizes them and launches them.
 */
object AppManager {

    private const val TAG = "OpalAppManager"

    // -----------------------------------------------------------------------
    // Hard-coded category maps
    // -----------------------------------------------------------------------

    /** Apps treated as ENTERTAINMENT. */
    internal val entertainmentPackages: Set<String> = setOf(
        "com.twitter.android",
        "com.instagram.android",
        "com.zhiliaoapp.musically", // TikTok
        "com.google.android.youtube",
        "com.reddit.frontpage",
        "com.snapchat.android",
        "com.spotify.music",
        "com.netflix.mediaclient"
    )

    /** Apps treated as MESSAGING. */
    private val messagingPackages: Set<String> = setOf(
        "com.whatsapp",
        "org.telegram.messenger",
        "com.facebook.orca",           // Messenger
        "com.google.android.apps.messaging", // SMS
        "com.discord",
    )

    /** Apps treated as SYSTEM. */
    private val systemPackages: Set<String> = setOf(
        "com.android.settings",
        "com.google.android.dialer",
        "com.android.contacts",
        "com.google.android.apps.maps",
        "com.google.android.gm",
        "com.google.android.calendar"
    )

    // -----------------------------------------------------------------------
    // Deep-link map for Utility Mode
    // -----------------------------------------------------------------------

    /** Maps package names to URI templates for utility-specific deep links. */
    internal val deepLinkMap: Map<String, String> = mapOf(
        // YouTube → Search
        "com.google.android.youtube" to "https://www.youtube.com/results?search_query=",
        // Twitter / X → DMs
        "com.twitter.android" to "twitter://messages",
        // WhatsApp
        "com.whatsapp" to "whatsapp://",
        // Instagram → DMs
        "com.instagram.android" to "instagram://direct_inbox",
        // Spotify
        "com.spotify.music" to "spotify://",
        // Snapchat → Chat
        "com.snapchat.android" to "snapchat://chat",
        // Telegram
        "org.telegram.messenger" to "tg://",
        // Discord
        "com.discord" to "discord://",
        // Facebook Messenger
        "com.facebook.orca" to "fb-messenger://",
        // SMS
        "com.google.android.apps.messaging" to "sms:",
        // Maps
        "com.google.android.apps.maps" to "geo:",
        // Gmail
        "com.google.android.gm" to "googlegmail://",
        // Calendar
        "com.google.android.calendar" to "content://com.android.calendar"
    )

    // -----------------------------------------------------------------------
    // Dynamic app list (populated from PackageManager)
    // -----------------------------------------------------------------------

    private var installedAppList: List<OpalApp> = emptyList()
    /**
     * Only init sets this flag and nothing clears it, so after the first init every getter returns
     * the list built by the most recent init.
     */
    private var initialized = false

    /**
     * Discover all user-launchable apps and categorize them.
     */
    fun init(context: Context) {
        val pm = context.packageManager
        // MAIN plus LAUNCHER matches activities shown in an app drawer. An app with several such
        // activities returns several ResolveInfo entries, which the dedupe below collapses.
        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // The int-flag overload of queryIntentActivities is deprecated on newer API levels.
        // MATCH_ALL asks for every matching activity, not just the default-filtered ones.
        @Suppress("DEPRECATION")
        val resolveInfos: List<ResolveInfo> =
            pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL)

        // distinctBy keeps the first entry for each package, so an app with two launcher
        // activities appears once, under the first one's label. Sorting on lowercased labels
        // places "apple" before "Zoom" even though uppercase sorts first in raw string order.
        installedAppList = resolveInfos.mapNotNull { ri ->
            val activityInfo = ri.activityInfo ?: return@mapNotNull null
            val pkg = activityInfo.packageName
            // If there is no label, the package name is used, so every OpalApp has a non-null
            // label.
            val label = ri.loadLabel(pm)?.toString() ?: pkg
            // A failed icon load leaves the icon null instead of dropping the app or aborting the
            // whole scan.
            val icon = try {
                ri.loadIcon(pm)
            } catch (e: Exception) {
                null
            }
            val category = categorize(pkg)
            // Packages missing from deepLinkMap get a null deepLink.
            val deepLink = deepLinkMap[pkg]
            OpalApp(
                packageName = pkg,
                label = label,
                category = category,
                icon = icon,
                deepLink = deepLink
            )
        }.distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }

        initialized = true
        Log.d(TAG, "Discovered ${installedAppList.size} installed apps")
    }

    /** Assign a category based on hard-coded package maps. */
    private fun categorize(packageName: String): AppCategory {
        // The first set that matches wins. For example, "com.whatsapp" becomes MESSAGING, while an
        // unlisted package such as "com.example.notes" falls through to UTILITY. If a package were
        // ever added to two sets, this order would decide its category.
        return when {
            entertainmentPackages.contains(packageName) -> AppCategory.ENTERTAINMENT
            messagingPackages.contains(packageName) -> AppCategory.MESSAGING
            systemPackages.contains(packageName) -> AppCategory.SYSTEM
            else -> AppCategory.UTILITY
        }
    }

    // -----------------------------------------------------------------------
    // Queries (require init() first)
    // -----------------------------------------------------------------------

    /** All discovered apps (call init() first). */
    val installedApps: List<OpalApp>
        get() {
            ensureInitialized()
            return installedAppList
        }

    /** Entertainment-category apps, sorted alphabetically. */
    val entertainmentApps: List<OpalApp>
        get() {
            ensureInitialized()
            // filter keeps the label order from init, so each category list is alphabetical as
            // well.
            return installedAppList.filter { it.category == AppCategory.ENTERTAINMENT }
        }

    /** Messaging-category apps, sorted alphabetically. */
    val messagingApps: List<OpalApp>
        get() {
            ensureInitialized()
            return installedAppList.filter { it.category == AppCategory.MESSAGING }
        }

    /** System-category apps. */
    val systemApps: List<OpalApp>
        get() {
            ensureInitialized()
            return installedAppList.filter { it.category == AppCategory.SYSTEM }
        }

    /** Utility-category apps. */
    val utilityApps: List<OpalApp>
        get() {
            ensureInitialized()
            return installedAppList.filter { it.category == AppCategory.UTILITY }
        }

    /** Look up a single app by package name. Returns null if not found. */
    fun findApp(packageName: String): OpalApp? {
        ensureInitialized()
        // init removes duplicate packages, so at most one entry can match.
        return installedAppList.find { it.packageName == packageName }
    }

    /** Launch a package normally via its default launcher intent. */
    fun launchApp(context: Context, packageName: String) {
        val pm = context.packageManager
        // This returns null when the package has no launcher activity or is not installed.
        // NEW_TASK is added because the context may not be an Activity.
        val intent = pm.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent != null) {
            try {
                // Start failures, such as a missing activity or a security denial, are logged and
                // never thrown to the caller.
                context.startActivity(intent)
                Log.d(TAG, "Launched app: $packageName")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch app: $packageName", e)
            }
        } else {
            Log.w(TAG, "No launch intent found for: $packageName")
        }
    }

    /**
     * Launch an app in Utility Mode: attempts a deep-link intent first,
     * falling back to the standard launcher intent.
     */
    fun launchAppUtilityMode(context: Context, packageName: String) {
        val deepLink = deepLinkMap[packageName]
        if (deepLink != null) {
            // The template is parsed as-is with nothing appended. For example, the YouTube entry
            // opens a search URL whose query is empty.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Limiting the intent to this package stops another app that handles the same
                // scheme from taking it. If the package cannot handle the URI, startActivity
                // throws and the catch below triggers the fallback.
                setPackage(packageName)
            }
            try {
                context.startActivity(intent)
                Log.d(TAG, "Launched app in utility mode: $packageName → $deepLink")
                // Returning here skips the fallback once the deep link has started.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Deep link failed for $packageName, falling back to normal launch", e)
            }
        }
        // This line is reached when the package has no mapping or when starting the deep link
        // threw.
        launchApp(context, packageName)
    }

    /** Re-queries PackageManager and refreshes the internal list. */
    fun refresh(context: Context) {
        // Every refresh rebuilds the whole list from a new query, replacing the previous one.
        init(context)
        Log.d(TAG, "App list refreshed – ${installedAppList.size} apps")
    }

    private fun ensureInitialized() {
        if (!initialized) {
            // Only the query getters call this check. The launch methods never do, so they work
            // before init has run.
            throw IllegalStateException("AppManager has not been initialized. Call AppManager.init(context) first.")
        }
    }
}
