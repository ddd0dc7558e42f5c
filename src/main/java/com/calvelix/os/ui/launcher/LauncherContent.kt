/*
 * Builds the launcher's root composable. It gets a LauncherViewModel, loads apps and starts a
 * repeating update check once, and collects state flows from the view model, ModeEngine,
 * AppUpdateService and OpalAccessibilityService. It then draws an update banner above a surface
 * chosen by the current OpalMode. A mode change cross-fades between surfaces, and the
 * entertainment, focus and sleep surfaces get adjusted copies of the gem state. User actions on
 * every surface go back through view-model callbacks, and the photo picker is registered up front
 * so the utility surface can open it later.
 */
package com.calvelix.os.ui.launcher

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.service.AppUpdateService
import com.calvelix.os.service.OpalAccessibilityService
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.surface.EntertainmentSurface
import com.calvelix.os.ui.surface.FocusSurface
import com.calvelix.os.ui.surface.SleepSurface
import com.calvelix.os.ui.surface.UpdateBanner
import com.calvelix.os.ui.surface.UtilitySurface
import com.calvelix.os.ui.theme.OpalMode
import com.calvelix.os.ui.theme.OpalTheme
import kotlinx.coroutines.delay

/**
 * The main launcher composable that orchestrates mode-based surface switching.
 *
 * Architecture:
 * - [OpalTheme] provides the visual foundation, reacting to [ModeEngine.state]
 * - [AnimatedContent] cross-fades between surfaces on mode transitions
 * - Update banner sits at the top, above the current surface
 * - Each surface receives the gem state and relevant data
 */
internal object LauncherContent {
    /**
     * The composable is held as a lambda value, so callers run content() inside a composition, and
     * viewModel() returns the same instance across recompositions for the nearest
     * ViewModelStoreOwner.
     */
    internal val content: @Composable () -> Unit = {
        val vm: LauncherViewModel = viewModel()
        val context = LocalContext.current

        // Photo picker launcher
        val photoPickerLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri: Uri? ->
            if (uri != null) {
                // A null uri means the picker closed with no selection, so nothing is uploaded.
                vm.handleImageUpload(context, uri)
            }
        }

        // Initialize apps on first composition
        LaunchedEffect(Unit) {
            // Keyed on Unit, this effect runs once each time content enters composition and is
            // cancelled when it leaves, which also ends the polling loop; apps load before the
            // first update check.
            vm.initApps(context)

            // Check for updates on startup
            vm.checkForUpdates()

            // Periodic update check every 60 seconds
            while (true) {
                // Because delay suspends, the endless loop never blocks the UI, and cancelling the
                // effect stops polling at this call; a launcher left open for five minutes makes
                // the startup check plus five more.
                delay(60_000L)
                vm.checkForUpdates()
            }
        }

        // Collect state
        val updateStatus by AppUpdateService.status.collectAsState()
        val modeState by ModeEngine.state.collectAsState()
        val messages by vm.agentService.messages.collectAsState()
        val isThinking by vm.agentService.isThinking.collectAsState()
        val gemState by vm.gemState.collectAsState()
        val notifications by OpalAccessibilityService.notifications.collectAsState()
        val entertainmentApps by vm.entertainmentApps.collectAsState()
        val allApps by vm.allApps.collectAsState()
        val appBudgets by vm.appBudgets.collectAsState()

        OpalTheme(modeState.currentMode) {
            // Because the Column stacks the banner first, weight(1f) below gives the surface all
            // the height the banner leaves.
            Column(modifier = Modifier.fillMaxSize()) {
                // Arguments are positional: status, then the download, install and dismiss
                // callbacks, then the modifier, whose status-bar padding keeps the banner below
                // the system bar.
                UpdateBanner(
                    updateStatus,
                    { vm.downloadUpdate() },
                    { vm.installUpdate() },
                    { vm.dismissUpdate() },
                    Modifier.statusBarsPadding()
                )

                // Only currentMode is the animation key, so other modeState changes such as
                // focusRemaining recompose the shown surface without a fade; a mode change runs
                // both 600 ms fades at once, so old and new surfaces overlap during the switch.
                AnimatedContent(
                    targetState = modeState.currentMode,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        fadeIn(tween(600, easing = FastOutSlowInEasing)) togetherWith
                            fadeOut(tween(600, easing = FastOutSlowInEasing))
                    },
                    label = "mode_switch"
                ) { mode: OpalMode ->
                    when (mode) {
                        OpalMode.UTILITY -> {
                            // Utility gets gemState unchanged, and the version name is read from
                            // the package manager whenever this branch recomposes, with null
                            // turned into an empty string.
                            UtilitySurface(
                                gemState,
                                messages,
                                isThinking,
                                notifications,
                                allApps,
                                { vm.launchApp(it) },
                                { vm.sendMessage(it) },
                                {
                                    // Requests images only; the chosen uri comes back through the
                                    // callback registered above.
                                    photoPickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                { vm.switchToEntertainment() },
                                { vm.switchToFocus() },
                                { vm.switchToSleep() },
                                { vm.forceCheckForUpdates() },
                                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                            )
                        }

                        // Named copy arguments keep every other field; brightness scales, so 0.8
                        // becomes 0.48, while hue and saturation are fixed.
                        OpalMode.ENTERTAINMENT -> {
                            // Override gem appearance for entertainment: dimmer, warmer
                            val entGem = gemState.copy(
                                brightness = gemState.brightness * 0.6f,
                                hue = 30f,
                                saturation = 0.4f
                            )

                            EntertainmentSurface(
                                modeState,
                                entGem,
                                entertainmentApps,
                                appBudgets,
                                { vm.launchApp(it) },
                                { vm.switchToUtility() }
                            )
                        }

                        // The four positional values fill GemState's first four constructor
                        // parameters in order, so unlike entertainment the result does not follow
                        // the current brightness, and mode is forced to FOCUSED.
                        OpalMode.FOCUS -> {
                            // Focus gem: bright, cool, intense
                            val focusGem = gemState.copy(
                                0.95f,
                                0.4f,
                                210f,
                                0.7f,
                                mode = GemState.GemMode.FOCUSED
                            )

                            // The countdown comes from modeState.focusRemaining, so it updates
                            // within this surface without restarting the cross-fade.
                            FocusSurface(
                                focusGem,
                                modeState.focusRemaining,
                                allApps,
                                { vm.launchApp(it) },
                                vm::endFocus,
                                messages,
                                { vm.sendMessage(it) },
                                isThinking
                            )
                        }

                        // Same positional pattern as focus, with lower fixed values and mode
                        // forced to RESTING.
                        OpalMode.SLEEP -> {
                            // Sleep gem: very dim
                            val sleepGem = gemState.copy(
                                0.1f,
                                0.15f,
                                250f,
                                0.2f,
                                mode = GemState.GemMode.RESTING
                            )

                            // Sleep gets only a wake callback, so this mode offers no app
                            // launching or messaging.
                            SleepSurface(
                                sleepGem,
                                vm::wakeUp
                            )
                        }
                    }
                }
            }
        }
    }
}
