/*
 * Shows the setup screen and records its completion in private shared preferences, which
 * OpalLauncher checks before drawing. Finishing setup sets the flag, starts the launcher and
 * closes this activity.
 */
package com.calvelix.os.ui.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calvelix.os.ui.launcher.OpalLauncher
import com.calvelix.os.ui.theme.OpalMode
import com.calvelix.os.ui.theme.OpalTheme

class SetupActivity : ComponentActivity() {

    companion object {
        private const val PREFS_NAME = "opal_setup"
        private const val KEY_SETUP_COMPLETE = "setup_complete"

        /**
         * A missing key reads as false, so a fresh install is sent to setup.
         */
        fun isSetupComplete(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SETUP_COMPLETE, false)

        /**
         * apply() updates the in-memory value at once and writes to disk in the background, so the
         * launcher's check that runs next already sees true.
         */
        fun markSetupComplete(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SETUP_COMPLETE, true).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            OpalTheme(mode = OpalMode.UTILITY) {
                SetupScreen(
                    context = this,
                    onDone = {
                        markSetupComplete(this)
                        startActivity(Intent(this, OpalLauncher::class.java))
                        finish()
                    }
                )
            }
        }
    }
}
