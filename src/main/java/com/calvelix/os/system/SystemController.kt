/*
 * Keeps an application Context, set by init and cleared by release, and uses it to toggle Do Not
 * Disturb, write screen brightness, read battery state and start launcher, SMS and app-launch
 * intents. Every method reads that context first; with none set they return early or return -1,
 * false or "No context". Most failures are logged or turned into result strings instead of being
 * thrown. getSystemStatus combines battery readings with ModeEngine state into a short text
 * report.
 */
package com.calvelix.os.system

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.util.Log
import com.calvelix.os.mode.ModeEngine
import com.calvelix.os.ui.theme.OpalMode

/**
 * Low-level system capabilities the agent can invoke.
 */
object SystemController {

    private const val TAG = "SystemController"
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the application context is stored, so this singleton does not keep a passed-in
        // Activity alive.
        appContext = context.applicationContext
    }

    fun release() {
        appContext = null
    }

    fun setDndMode(enabled: Boolean) {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Without notification policy access the request is only logged. Enabling uses the
            // alarms-only filter, so alarms still sound while other interruptions are blocked.
            if (nm.isNotificationPolicyAccessGranted) {
                nm.setInterruptionFilter(
                    if (enabled) NotificationManager.INTERRUPTION_FILTER_ALARMS
                    else NotificationManager.INTERRUPTION_FILTER_ALL
                )
                Log.d(TAG, "DND ${if (enabled) "enabled" else "disabled"}")
            } else {
                Log.w(TAG, "No notification policy access — cannot set DND")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set DND", e)
        }
    }

    fun setScreenBrightness(level: Int) {
        val ctx = appContext ?: return
        try {
            // Requires the WRITE_SETTINGS grant. A requested level of 300 is written as 255, while
            // the log line still prints 300.
            if (Settings.System.canWrite(ctx)) {
                Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS, level.coerceIn(0, 255))
                Log.d(TAG, "Brightness set to $level")
            } else {
                Log.w(TAG, "No WRITE_SETTINGS permission — cannot set brightness")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set brightness", e)
        }
    }

    fun getBatteryLevel(): Int {
        // -1 marks a missing context, and getSystemStatus would then show "Battery: -1%".
        val ctx = appContext ?: return -1
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    fun isCharging(): Boolean {
        val ctx = appContext ?: return false
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return bm.isCharging
    }

    fun launchApp(packageName: String): String {
        val ctx = appContext ?: return "No context"
        // The success text is built without checking what AppManager actually did.
        AppManager.launchApp(ctx, packageName)
        return "Launched $packageName"
    }

    fun launchAppUtility(packageName: String): String {
        val ctx = appContext ?: return "No context"
        AppManager.launchAppUtilityMode(ctx, packageName)
        return "Launched $packageName in utility mode"
    }

    fun goHome() {
        val ctx = appContext ?: return
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is needed because the activity is started from an application context
            // rather than an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // This call is not inside a try block, so a failure here reaches the caller, unlike in
        // sendMessage.
        ctx.startActivity(intent)
    }

    fun sendMessage(contact: String, message: String): String {
        val ctx = appContext ?: return "No context"
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // The contact is inserted into the sms: URI unchanged. SENDTO opens a messaging app
            // with the body filled in but does not send the message.
            data = Uri.parse("sms:$contact")
            putExtra("sms_body", message)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            ctx.startActivity(intent)
            "Opening message to $contact"
        } catch (e: Exception) {
            "Failed to send: ${e.message}"
        }
    }

    fun getSystemStatus(): String {
        val battery = getBatteryLevel()
        val charging = if (isCharging()) " (charging)" else ""
        val state = ModeEngine.state.value
        // For example, FOCUS becomes "focus".
        val mode = state.currentMode.name.lowercase()
        val budget = state.budgetRemaining
        return buildString {
            appendLine("Mode: $mode")
            // Focus time appears only in FOCUS mode, giving for example "Mode: focus", "Focus time
            // remaining: 20min", "Entertainment budget: 30min remaining", "Battery: 80%
            // (charging)".
            if (state.currentMode == OpalMode.FOCUS) {
                appendLine("Focus time remaining: ${state.focusRemaining}min")
            }
            appendLine("Entertainment budget: ${budget}min remaining")
            appendLine("Battery: $battery%$charging")
        }
    }
}
