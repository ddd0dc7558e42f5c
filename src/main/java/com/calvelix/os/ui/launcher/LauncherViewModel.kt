/*
 * Drives the launcher screen: it maps the mode from ModeEngine onto the gem's look, runs minute
 * ticks for entertainment and focus, and republishes app budgets and app lists as StateFlows for
 * the UI. When the accessibility service signals that filtering is needed, it starts
 * OverlayService with a block, redirect, blur or dismiss intent chosen by mode and classifier
 * result. Chat text goes to AgentService, and picked images are turned into base64 JPEG before
 * analysis. initApps must run first: it stores the context, and until then filtering, app
 * launching and update calls quietly do nothing.
 */
package com.calvelix.os.ui.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelix.os.R
import com.calvelix.os.agent.AgentService
import com.calvelix.os.mode.AppBudget
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.service.AppUpdateService
import com.calvelix.os.service.ContentFilterService
import com.calvelix.os.service.OpalAccessibilityService
import com.calvelix.os.service.OverlayService
import com.calvelix.os.system.AppManager
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.theme.OpalMode
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LauncherViewModel : ViewModel() {

    companion object {
        /**
         * Limit in pixels for the longer side of an uploaded image; used both to choose the decode
         * sample size and as the final scaling target.
         */
        private const val MAX_IMAGE_DIMENSION = 1024
        /**
         * JPEG quality on the 0 to 100 scale passed to Bitmap.compress.
         */
        private const val IMAGE_JPEG_QUALITY = 80
    }

    val agentService = AgentService()

    /**
     * Application context set by initApps; every method that needs a context returns early while
     * this is null.
     */
    private var appContext: Context? = null

    /**
     * Written both by the mode collector and by sendMessage, so whichever writes last decides the
     * gem shown.
     */
    private val _gemState = MutableStateFlow(GemState.neutral)
    val gemState: StateFlow<GemState> = _gemState.asStateFlow()

    private val _entertainmentApps = MutableStateFlow<List<OpalApp>>(emptyList())
    val entertainmentApps: StateFlow<List<OpalApp>> = _entertainmentApps.asStateFlow()

    private val _allApps = MutableStateFlow<List<OpalApp>>(emptyList())
    val allApps: StateFlow<List<OpalApp>> = _allApps.asStateFlow()

    private val _appBudgets = MutableStateFlow<Map<String, AppBudget>>(emptyMap())
    val appBudgets: StateFlow<Map<String, AppBudget>> = _appBudgets.asStateFlow()

    init {
        viewModelScope.launch {
            ModeEngine.state.collect { state ->
                _gemState.value = when (state.currentMode) {
                    // Utility keeps deep flow only if sendMessage already set it; otherwise the
                    // gem goes back to neutral.
                    OpalMode.UTILITY -> {
                        // Keep deep-flow if the gem is already in it
                        if (_gemState.value.mode == GemState.GemMode.DEEP_FLOW) {
                            GemState.deepFlow
                        } else {
                            GemState.neutral
                        }
                    }
                    OpalMode.ENTERTAINMENT -> GemState.drifting
                    OpalMode.FOCUS -> GemState.focused
                    OpalMode.SLEEP -> GemState.resting
                }
            }
        }
        // Each tick loop fires once every 60 seconds for as long as viewModelScope lives, and
        // stops when the ViewModel is cleared.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                ModeEngine.tickEntertainment()
            }
        }
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                ModeEngine.tickFocus()
            }
        }
        viewModelScope.launch {
            // distinctUntilChanged republishes budgets only when the map itself changes, not on
            // every mode-state emission.
            ModeEngine.state.map { it.appBudgets }
                .distinctUntilChanged()
                .collect { budgets ->
                    _appBudgets.value = budgets
                }
        }
        viewModelScope.launch {
            OpalAccessibilityService.shouldFilter.collect { shouldFilter ->
                if (!shouldFilter) return@collect
                // Signals that arrive before initApps are dropped rather than queued.
                val ctx = appContext ?: return@collect
                // Screen and mode are read as current values when the signal arrives; their later
                // changes do not re-trigger this block.
                val screen = OpalAccessibilityService.currentScreen.value
                val mode = ModeEngine.state.value.currentMode
                val packageName = screen.packageName

                when (mode) {
                    OpalMode.FOCUS, OpalMode.SLEEP -> {
                        val intent = Intent(ctx, OverlayService::class.java).apply {
                            action = "com.calvelix.os.action.BLOCK"
                            // The last package segment serves as a short name, e.g.
                            // "com.example.video" gives "video"; a name with no dot is used whole.
                            putExtra("app_name", packageName.substringAfterLast("."))
                            // Enum name in lowercase, e.g. FOCUS sends "focus".
                            putExtra("mode", mode.name.lowercase())
                        }
                        ctx.startService(intent)
                    }
                    OpalMode.UTILITY -> {
                        // In utility mode only screens not marked as utility are redirected;
                        // utility screens pass without an overlay.
                        if (!screen.isUtility) {
                            val rule = ContentFilterService.getRule(packageName)
                            val deepLink = rule?.deepLinkUtility
                            val intent = Intent(ctx, OverlayService::class.java).apply {
                                action = "com.calvelix.os.action.REDIRECT"
                                putExtra("app_name", packageName.substringAfterLast("."))
                                // An empty string is sent when the package has no rule or its rule
                                // has no utility deep link.
                                putExtra("deep_link", deepLink ?: "")
                                putExtra("reason", "You're in utility mode. This section is entertainment.")
                            }
                            ctx.startService(intent)
                        }
                    }
                    OpalMode.ENTERTAINMENT -> {
                        val screenText = OpalAccessibilityService.getScreenTextStatic()
                        // Blank screen text is not classified at all, and any overlay already
                        // shown stays as it is.
                        if (screenText.isBlank()) return@collect
                        // An uncaught exception would end this collector and stop all later
                        // filtering, so classifier failures are only logged.
                        try {
                            val result = ContentFilterService.quickClassify(packageName, screenText, mode)
                            when (result.action) {
                                ContentFilterService.FilterAction.BLUR -> {
                                    val intent = Intent(ctx, OverlayService::class.java).apply {
                                        action = "com.calvelix.os.action.BLUR"
                                        putExtra("reason", result.reason)
                                    }
                                    ctx.startService(intent)
                                }
                                ContentFilterService.FilterAction.BLOCK -> {
                                    val intent = Intent(ctx, OverlayService::class.java).apply {
                                        action = "com.calvelix.os.action.BLOCK"
                                        putExtra("app_name", packageName.substringAfterLast("."))
                                        putExtra("mode", "entertainment")
                                    }
                                    ctx.startService(intent)
                                }
                                else -> {
                                    val intent = Intent(ctx, OverlayService::class.java).apply {
                                        action = "com.calvelix.os.action.DISMISS"
                                    }
                                    ctx.startService(intent)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("LauncherViewModel", "Content filter failed", e)
                        }
                    }
                }
            }
        }
    }

    fun sendMessage(text: String) {
        viewModelScope.launch {
            // Update gem based on message content
            val lower = text.lowercase()
            // Substring checks in order, first match wins: "deep work" hits "work" and sets
            // focused, not deep flow; text with no keyword leaves the gem unchanged.
            when {
                lower.contains("focus") || lower.contains("work") || lower.contains("concentrate") ->
                    _gemState.value = GemState.focused
                lower.contains("flow") || lower.contains("deep") ->
                    _gemState.value = GemState.deepFlow
                lower.contains("rest") || lower.contains("break") ->
                    _gemState.value = GemState.resting
                lower.contains("entertainment") || lower.contains("play") || lower.contains("chill") ->
                    _gemState.value = GemState.drifting
                lower.contains("sleep") || lower.contains("night") || lower.contains("bedtime") ->
                    _gemState.value = GemState.resting
            }
            // The gem is updated before the agent call, and the next ModeEngine emission may
            // replace it.
            agentService.send(text)
        }
    }

    fun switchToEntertainment() {
        ModeEngine.switchTo(OpalMode.ENTERTAINMENT)
    }

    fun switchToFocus(minutes: Int = 30) {
        ModeEngine.startFocus(minutes)
    }

    fun switchToSleep() {
        ModeEngine.enterSleep()
    }

    fun switchToUtility() {
        ModeEngine.switchTo(OpalMode.UTILITY)
    }

    fun endFocus() {
        ModeEngine.endFocus()
    }

    fun wakeUp() {
        ModeEngine.wakeUp()
    }

    fun handleImageUpload(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Decoding runs on the IO dispatcher, and runCatching turns any failure into an agent
            // message instead of a crash.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    prepareImageBase64(context.applicationContext, uri)
                }
            }

            result.onSuccess { encoded ->
                agentService.analyzeImage(encoded)
            }

            result.onFailure { error ->
                agentService.postAgentMessage(
                    "Failed to process image: ${error.message ?: "Unknown error"}"
                )
            }
        }
    }

    /**
     * Decodes with subsampling, rotates by EXIF, caps the longer side at MAX_IMAGE_DIMENSION,
     * compresses to JPEG and returns base64 with NO_WRAP, a single line with no newlines.
     */
    private fun prepareImageBase64(context: Context, uri: Uri): String {
        val decodedBitmap = decodeBitmapForUpload(context, uri, MAX_IMAGE_DIMENSION)
        val rotatedBitmap = rotateBitmapIfNeeded(context, uri, decodedBitmap)
        val uploadBitmap = scaleBitmap(rotatedBitmap, MAX_IMAGE_DIMENSION)

        return try {
            ByteArrayOutputStream().use { output ->
                val compressed = uploadBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    IMAGE_JPEG_QUALITY,
                    output,
                )
                if (!compressed) {
                    throw IllegalStateException("Failed to compress selected image")
                }
                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }
        } finally {
            // The scaled bitmap is a separate object only when scaling happened; the decoded
            // bitmap is either the rotated one or was already recycled inside
            // rotateBitmapIfNeeded.
            if (uploadBitmap != rotatedBitmap) {
                uploadBitmap.recycle()
            }
            rotatedBitmap.recycle()
        }
    }

    /**
     * The stream is opened twice because the first, bounds-only pass consumes it; that pass fills
     * outWidth and outHeight without allocating pixels.
     */
    private fun decodeBitmapForUpload(context: Context, uri: Uri, maxDimension: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        context.contentResolver.openInputStream(uri)?.use { input ->
            // A bounds-only decode always returns null; only a missing stream is a failure
            BitmapFactory.decodeStream(input, null, bounds)
            Unit
        } ?: throw IllegalStateException("Could not open selected image")

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxDimension)
        }

        // A null result from the full decode, such as for data BitmapFactory cannot read, becomes
        // an exception for handleImageUpload to report.
        return context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: throw IllegalStateException("Could not decode selected image")
    }

    /**
     * Returns the largest power of two whose halving still leaves a side at least maxDimension;
     * unknown sizes (zero or negative) give 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        if (width <= 0 || height <= 0) return 1

        var sampleSize = 1
        // For 4000x3000 and 1024: 2000 is still at least 1024, so the size becomes 2; at 4 the
        // sides would be 1000 and 750, so the loop stops and 2 is returned.
        while (width / (sampleSize * 2) >= maxDimension || height / (sampleSize * 2) >= maxDimension) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun rotateBitmapIfNeeded(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // A third stream open reads EXIF; if the stream cannot be opened, the image is treated as
        // normally oriented.
        val orientation = context.contentResolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL

        // Only the three pure rotations are handled; flip and transpose orientations leave the
        // pixels unchanged.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        if (rotation == 0f) return bitmap

        val matrix = Matrix().apply {
            postRotate(rotation)
        }
        // The source bitmap is recycled once the rotated copy exists, so callers must use only the
        // returned bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
            bitmap.recycle()
        }
    }

    private fun scaleBitmap(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Images already inside the limit are returned as they are, never upscaled.
        if (width <= maxDimension && height <= maxDimension) return bitmap

        // For a 2000x1500 decode the scale is 1024/2000 = 0.512, giving 1024x768.
        val scale = maxDimension.toFloat() / maxOf(width, height)
        // coerceAtLeast keeps thin images valid, e.g. 5000x3 scales the height to 0.61, truncated
        // to 0 and raised to 1.
        val targetWidth = (width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    fun launchApp(packageName: String) {
        val ctx = appContext ?: return
        // The mode is read at call time, so the mode at the tap decides how the app opens even if
        // it changes before the coroutine runs.
        val mode = ModeEngine.state.value.currentMode
        viewModelScope.launch {
            when (mode) {
                OpalMode.UTILITY, OpalMode.FOCUS -> {
                    AppManager.launchAppUtilityMode(ctx, packageName)
                }
                OpalMode.ENTERTAINMENT -> {
                    AppManager.launchApp(ctx, packageName)
                    // Only entertainment launches are counted against the app's budget, after the
                    // app has been opened.
                    ModeEngine.tickAppBudget(packageName)
                }
                OpalMode.SLEEP -> {
                    // No launching during sleep
                }
            }
        }
    }

    fun checkForUpdates() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // Runs in viewModelScope, so a pending check is cancelled when the ViewModel is
            // cleared.
            AppUpdateService.checkForUpdate(ctx)
        }
    }

    /** Checks for an update with the force flag set. */
    fun forceCheckForUpdates() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            AppUpdateService.checkForUpdate(ctx, true)
        }
    }

    fun downloadUpdate() {
        val ctx = appContext ?: return
        // Called directly on the caller's thread, not inside a coroutine like the checks.
        AppUpdateService.downloadUpdate(ctx)
    }

    fun installUpdate() {
        val ctx = appContext ?: return
        AppUpdateService.installUpdate(ctx)
    }

    fun dismissUpdate() {
        AppUpdateService.dismiss()
    }

    fun initApps(context: Context) {
        // Keeps the application context, not the caller's, so the ViewModel holds no reference to
        // an activity.
        appContext = context.applicationContext

        // Set API key on the agent and the content filter
        try {
            // getString throws if the resource is missing, hence the catch; a blank key leaves
            // both services without one.
            val apiKey = context.getString(R.string.openrouter_api_key)
            if (apiKey.isNotBlank()) {
                agentService.openRouter.setApiKey(apiKey)
                ContentFilterService.setApiKey(apiKey)
            }
        } catch (_: Exception) {
            // Key not available
        }

        viewModelScope.launch {
            try {
                AppManager.init(context.applicationContext)
                // Explicitly update StateFlows after init populates the internal state
                _entertainmentApps.value = AppManager.entertainmentApps
                _allApps.value = AppManager.installedApps
            } catch (e: Exception) {
                // Init failures are non-fatal
                try {
                    // After a failed init, whatever AppManager has gathered so far is still
                    // published; a second failure is swallowed and leaves the earlier values.
                    _entertainmentApps.value = AppManager.entertainmentApps
                    _allApps.value = AppManager.installedApps
                } catch (_: Exception) {}
            }
        }
    }
}
