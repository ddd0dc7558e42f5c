package com.calvelix.os.system

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RootExecutor {

    private var hasRoot: Boolean? = null

    suspend fun checkRoot(): Boolean = withContext(Dispatchers.IO) {
        // A cached answer is returned without spawning su again; null means no probe has finished
        // yet.
        hasRoot?.let { return@withContext it }
        try {
            val result = exec("id")
            // Output without uid=0, including the "Error:" text exec returns on failure, counts as
            // no root.
            hasRoot = result.contains("uid=0")
        } catch (e: Exception) {
            hasRoot = false
        }
        hasRoot!!
    }

    /**
     * This never throws; a failure comes back as text starting with "Error:".
     */
    suspend fun exec(command: String): String = withContext(Dispatchers.IO) {
        try {
            // su -c hands the whole string to a shell, so callers quote untrusted parts with
            // shellQuote.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
            val error = BufferedReader(InputStreamReader(process.errorStream)).readText()
            process.waitFor()
            process.destroy()
            // stderr is returned only when stdout is blank.
            if (error.isNotBlank() && output.isBlank()) error else output
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    // Wraps a value in single quotes so the shell treats it as one literal word
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    suspend fun forceStopApp(packageName: String) {
        exec("am force-stop ${shellQuote(packageName)}")
    }

    suspend fun freezeApp(packageName: String) {
        exec("pm disable-user --user 0 ${shellQuote(packageName)}")
    }

    suspend fun unfreezeApp(packageName: String) {
        exec("pm enable ${shellQuote(packageName)}")
    }

    suspend fun getRunningApps(): List<String> {
        val result = exec("ps -A -o NAME")
        return result.lines()
            .filter { it.contains(".") }
            .map { it.trim() }
    }

    suspend fun getForegroundApp(): String {
        val result = exec("dumpsys activity activities | grep mResumedActivity")
        // For "ActivityRecord{a1 u0 com.example/.Main t5}" this captures "com.example"; no match
        // gives "".
        val match = Regex("""\{[^}]*\s([\w.]+)/""").find(result)
        return match?.groupValues?.getOrNull(1) ?: ""
    }

    suspend fun blockAppNetwork(packageName: String) {
        val uid = getAppUid(packageName)
        if (uid.isNotEmpty()) {
            // -A appends on every call and -D removes one matching rule per call, so -C skips the
            // append when the rule is already there.
            val rule = "OUTPUT -m owner --uid-owner $uid -j DROP"
            exec("iptables -C $rule 2>/dev/null || iptables -A $rule")
        }
    }

    suspend fun unblockAppNetwork(packageName: String) {
        val uid = getAppUid(packageName)
        if (uid.isNotEmpty()) {
            exec("iptables -D OUTPUT -m owner --uid-owner $uid -j DROP")
        }
    }

    private suspend fun getAppUid(packageName: String): String {
        val result = exec("dumpsys package ${shellQuote(packageName)} | grep userId=")
        val match = Regex("""userId=(\d+)""").find(result)
        return match?.groupValues?.getOrNull(1) ?: ""
    }

    suspend fun setScreenBrightness(level: Int) {
        exec("settings put system screen_brightness $level")
    }

    suspend fun setDndMode(enabled: Boolean) {
        val value = if (enabled) "2" else "0"
        exec("settings put global zen_mode $value")
    }

    // The package's foreground time in the daily stats, in milliseconds; 0 when it is absent
    suspend fun getScreenTimeForApp(packageName: String): Long {
        val result = exec("dumpsys usagestats")
        // Only the daily stats count; the weekly, monthly and yearly ones list the package again.
        val daily = result.substringAfter("daily stats", result).substringBefore("weekly stats")
        val match = Regex("""package=${Regex.escape(packageName)}\s+totalTime(?:Used)?="?([\d:]+)""").find(daily)
            ?: return 0L
        val value = match.groupValues[1]
        // Pretty dates print [H:]MM:SS; otherwise the value is already milliseconds.
        if (':' !in value) return value.toLong()
        var totalTime = 0L
        value.split(':').forEach { totalTime = totalTime * 60 + it.toLong() }
        return totalTime * 1000
    }

    suspend fun setGrayscale(enabled: Boolean) {
        val value = if (enabled) "1" else "0"
        exec("settings put secure accessibility_display_daltonizer_enabled $value")
        if (enabled) {
            exec("settings put secure accessibility_display_daltonizer 0")
        }
    }

    suspend fun blockDomain(domain: String) {
        exec("echo ${shellQuote("127.0.0.1 $domain")} >> /etc/hosts")
    }

    suspend fun unblockDomain(domain: String) {
        // Deletes only the exact lines that blockDomain(s) write; the domain's dots and other regex
        // characters are escaped.
        val line = "127.0.0.1 $domain".replace(Regex("""[\\/.*\[\]^$]""")) { "\\" + it.value }
        exec("sed -i ${shellQuote("/^$line\$/d")} /etc/hosts")
    }

    suspend fun blockDomains(domains: List<String>) {
        // Quoting keeps the newlines, so each domain becomes its own hosts line.
        val entries = domains.joinToString("\n") { "127.0.0.1 $it" }
        exec("echo ${shellQuote(entries)} >> /etc/hosts")
    }
}
