package com.calvelix.os.service

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** What the update banner shows. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data class Available(val versionName: String) : UpdateStatus
    data class Downloading(val progress: Int) : UpdateStatus
    data class ReadyToInstall(val versionName: String) : UpdateStatus
    data class Error(val message: String) : UpdateStatus
}

/**
 * Checks the update feed, downloads the APK into filesDir/updates/ and hands it to the package
 * installer.
 */
object AppUpdateService {

    private const val DEFAULT_FEED = "https://agent-host.example/opal/update.json"

    private class Update(val versionCode: Long, val versionName: String, val apkUrl: String)

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    private val http = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The last update offered; downloadUpdate fetches its APK. */
    private var offered: Update? = null
    private var dismissedVersionCode = 0L

    /** Where the download lands; file_paths.xml shares updates/ through the FileProvider. */
    private fun apkFile(context: Context) = File(context.filesDir, "updates/update.apk")

    suspend fun checkForUpdate(context: Context, force: Boolean = false) {
        // A running download is never disturbed; a finished one only by a forced check.
        val current = _status.value
        if (current is UpdateStatus.Downloading || (!force && current is UpdateStatus.ReadyToInstall)) return
        if (force) {
            dismissedVersionCode = 0L
            _status.value = UpdateStatus.Checking
        }
        try {
            val url = System.getProperty("opal.update.feed") ?: DEFAULT_FEED
            val feed = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Update feed answered ${response.code}")
                    JSONObject(response.body!!.string())
                }
            }
            val update = Update(feed.getLong("versionCode"), feed.getString("versionName"), feed.getString("apkUrl"))
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            if (update.versionCode > installed && update.versionCode != dismissedVersionCode) {
                offered = update
                _status.value = UpdateStatus.Available(update.versionName)
            } else {
                _status.value = UpdateStatus.Idle
            }
        } catch (e: Exception) {
            // Periodic checks fail quietly; a forced one shows why.
            _status.value = if (force) UpdateStatus.Error(e.message ?: "Update check failed") else UpdateStatus.Idle
        }
    }

    fun downloadUpdate(context: Context) {
        val update = offered ?: return
        val file = apkFile(context)
        _status.value = UpdateStatus.Downloading(0)
        scope.launch {
            try {
                http.newCall(Request.Builder().url(update.apkUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Download answered ${response.code}")
                    val body = response.body!!
                    val total = body.contentLength()
                    file.parentFile!!.mkdirs()
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Without a Content-Length the bar stays at 0 % until done.
                                if (total > 0) _status.value = UpdateStatus.Downloading((done * 100 / total).toInt())
                            }
                        }
                    }
                }
                _status.value = UpdateStatus.ReadyToInstall(update.versionName)
            } catch (e: Exception) {
                _status.value = UpdateStatus.Error(e.message ?: "Download failed")
            }
        }
    }

    fun installUpdate(context: Context) {
        val file = apkFile(context)
        val uri = FileProvider.getUriForFile(context, "com.calvelix.os.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Hides the banner; the offered version is not shown again until a forced check. */
    fun dismiss() {
        offered?.let { dismissedVersionCode = it.versionCode }
        _status.value = UpdateStatus.Idle
    }
}
