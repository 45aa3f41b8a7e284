/*
 * Checks a JSON endpoint for a newer build, keeps the last answer in memory, and downloads and
 * hands an APK to the system installer. fetchRemoteInfo parses the endpoint, and the caller passes
 * the result to cacheRemoteInfo, which fills the read-only fields that isUpdateAvailable and the
 * page compare against. downloadAndInstall streams the file on its own thread and reports progress
 * to the page through notifyProgress as window events. It then returns to the UI thread to clear
 * updateInProgress and start the installer or report the error. canInstallPackages and
 * openInstallPermissionSettings let the caller check for, and ask for, the install permission
 * before a download starts.
 */
package icu.moonframe.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The activity supplies the cache folder, package manager, UI thread and activity starts;
 * webViewProvider is called for each event, so the WebView current at that moment receives it.
 */
class AppUpdateManager(
    private val activity: Activity,
    private val webViewProvider: () -> WebView
) {
    /**
     * versionCode must be present in the answer; the other three fields are the empty string when
     * the endpoint leaves them out, because fetchRemoteInfo reads them with optString.
     */
    class RemoteInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val siteUrl: String
    )

    @Volatile
    var lastRemoteVersionCode = 0
        private set

    @Volatile
    var lastRemoteVersionName = ""
        private set

    @Volatile
    var lastApkUrl = ""
        private set

    /**
     * True from the start of downloadAndInstall until its UI-thread callback runs, on both success
     * and failure; it is the only guard against a second download.
     */
    @Volatile
    var updateInProgress = false
        private set

    /**
     * Null on any failure and for an answer without "versionCode"; MainActivity then reads
     * "siteUrl" from the endpoint itself.
     */
    fun fetchRemoteInfo(url: String): RemoteInfo? {
        return try {
            val conn = open(url)
            // A status outside 2xx, such as 404, gives null without reading the body.
            if (conn.responseCode !in 200..299) return null
            // The whole body is read as one string; malformed JSON throws, and the catch below
            // turns that into null.
            val payload = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (!payload.has("versionCode")) return null
            // getInt throws if versionCode is not a number, which also ends in null.
            RemoteInfo(
                payload.getInt("versionCode"),
                payload.optString("versionName"),
                payload.optString("apkUrl"),
                payload.optString("siteUrl")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Kept in memory only, so a new start knows no remote version until the next fetch.
     */
    fun cacheRemoteInfo(remote: RemoteInfo) {
        lastRemoteVersionCode = remote.versionCode
        lastRemoteVersionName = remote.versionName
        lastApkUrl = remote.apkUrl
    }

    /**
     * Strictly greater: with the app at version code 5, a remote 5 gives false and a remote 6
     * gives true.
     */
    fun isUpdateAvailable(code: Int): Boolean = code > BuildConfig.VERSION_CODE

    /**
     * Before Android 8.0 there is no per-app install permission, so the answer is always true
     * there.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    /**
     * Downloads the APK on a background thread into the cache folder that res/xml/file_paths
     * shares, then hands it to the package installer. A call while a download runs is ignored.
     */
    fun downloadAndInstall(url: String, onError: (String) -> Unit) {
        if (updateInProgress) return
        updateInProgress = true
        // The page hears inProgress true at 0 percent before the thread starts.
        notifyProgress(true, 0)
        Thread {
            var percent = 0
            val result = runCatching {
                val conn = open(url)
                // This message, "HTTP 404" for example, is the one that reaches onError.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                // One fixed file, which each download overwrites; mkdirs creates the folder on the
                // first run.
                val apk = File(File(activity.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                // -1 when the server sends no length; percent then stays 0 for the whole download.
                val total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            done += read
                            // The page hears of each whole percent, when the length is known.
                            val now = if (total > 0) (done * 100 / total).toInt() else 0
                            // Long arithmetic keeps done * 100 from overflowing. For 200000 bytes
                            // read in 65536-byte chunks, the events are 32, 65, 98 and 100.
                            if (now > percent) {
                                percent = now
                                notifyProgress(true, percent)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                apk
            }
            activity.runOnUiThread {
                // The flag is cleared on the UI thread, after the download has ended either way,
                // so a new call is accepted only from then on.
                updateInProgress = false
                // The closing event carries the last percent reached, such as 100 for a complete
                // download of known length.
                notifyProgress(false, percent)
                // mapCatching lets a failure in getUriForFile or startActivity reach onError along
                // with the download failures.
                result.mapCatching { apk ->
                    val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.fileprovider", apk)
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }.onFailure { onError(it.message ?: it.toString()) }
            }
        }.start()
    }

    /**
     * Fetch and download share these 8-second connect and read timeouts.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
        }

    private fun notifyProgress(inProgress: Boolean, percent: Int) {
        // Posted to the UI thread because WebView calls must run there; this lets the download
        // thread call it directly.
        activity.runOnUiThread {
            webViewProvider().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('moonframe-update-progress', " +
                    "{detail: {inProgress: $inProgress, percent: $percent}}));",
                null
            )
        }
    }
}
