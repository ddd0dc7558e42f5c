/*
 * Routes the home screen: before setup is complete it hands off to SetupActivity, otherwise it
 * draws from ModeEngine's state flow. Each recomposition passes the current mode to OpalTheme and
 * OpalScreen, and the gesture callbacks ask ModeEngine to switch modes based on the mode captured
 * at that composition. The back key reads the same state directly to decide whether to switch
 * modes or defer to the system.
 */
package com.calvelix.os.ui.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.setup.SetupActivity
import com.calvelix.os.ui.theme.OpalMode
import com.calvelix.os.ui.theme.OpalTheme

class OpalLauncher : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // finish() after starting setup keeps this activity off the back stack, and return skips
        // the content setup below.
        if (!SetupActivity.isSetupComplete(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        enableEdgeToEdge()

        setContent {
            val engineState by ModeEngine.state.collectAsState()

            val mode = engineState.currentMode
            OpalTheme(mode = mode) {
                // Gestures only move away from Utility or deeper in: swipe up goes Utility to
                // Entertainment to Focus, right or down jumps Utility to Focus, and bottom swipe
                // up goes Utility to Entertainment or Focus to Sleep; nothing here leaves Focus or
                // Sleep.
                OpalScreen(
                    currentMode   = mode,
                    engineState   = engineState,
                    onSwipeUp       = {
                        when (mode) {
                            OpalMode.UTILITY -> {
                                ModeEngine.switchTo(OpalMode.ENTERTAINMENT)
                            }
                            OpalMode.ENTERTAINMENT -> ModeEngine.switchTo(OpalMode.FOCUS)
                            OpalMode.FOCUS, OpalMode.SLEEP -> {}
                        }
                    },
                    onSwipeLeft     = { },
                    onSwipeRight    = { if (mode == OpalMode.UTILITY) ModeEngine.switchTo(OpalMode.FOCUS) },
                    onSwipeDown     = { if (mode == OpalMode.UTILITY) ModeEngine.switchTo(OpalMode.FOCUS) },
                    onBottomSwipeUp = {
                        if (mode == OpalMode.UTILITY) ModeEngine.switchTo(OpalMode.ENTERTAINMENT)
                        else if (mode == OpalMode.FOCUS) ModeEngine.switchTo(OpalMode.SLEEP)
                    }
                )
            }
        }
    }

    // Back leaves Entertainment for Utility; only Utility lets the system handle it.
    override fun onBackPressed() {
        when (ModeEngine.state.value.currentMode) {
            OpalMode.ENTERTAINMENT -> ModeEngine.switchTo(OpalMode.UTILITY)
            OpalMode.FOCUS, OpalMode.SLEEP -> Unit  // hard block
            OpalMode.UTILITY -> super.onBackPressed()
        }
    }
}
