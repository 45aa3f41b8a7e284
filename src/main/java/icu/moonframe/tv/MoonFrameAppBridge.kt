/*
 * Exposes app version, update state and watch-progress storage to JavaScript in a WebView through
 * @JavascriptInterface methods. Reads are delegated straight to AppUpdateManager and
 * WatchProgressStore. Actions that show Toasts or open settings are posted to the activity's UI
 * thread, because WebView runs bridge calls on a background thread.
 */
package icu.moonframe.tv

import android.webkit.JavascriptInterface
import android.widget.Toast

class MoonFrameAppBridge(
    private val activity: MainActivity,
    private val updateManager: AppUpdateManager,
    private val progressStore: WatchProgressStore
) {
    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun isUpdateInProgress(): Boolean = updateManager.updateInProgress

    @JavascriptInterface
    fun canInstallPackages(): Boolean = updateManager.canInstallPackages()

    @JavascriptInterface
    fun getRemoteVersionCode(): Int = updateManager.lastRemoteVersionCode

    @JavascriptInterface
    fun getRemoteVersionName(): String = updateManager.lastRemoteVersionName

    @JavascriptInterface
    fun isUpdateAvailable(): Boolean {
        // Compares against the cached remote version code rather than fetching one, so the result
        // reflects whatever the update manager last stored.
        return updateManager.isUpdateAvailable(updateManager.lastRemoteVersionCode)
    }

    @JavascriptInterface
    fun startAppUpdate() {
        // Checks run in order: a missing APK URL, then the install permission, then the download.
        // Each failure shows a Toast and returns early.
        activity.runOnUiThread {
            val url = updateManager.lastApkUrl
            if (url.isBlank()) {
                Toast.makeText(activity, "Не удалось получить ссылку на обновление", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }

            // Without permission, the user is sent to the system settings and the update stops
            // here, so JavaScript must call this method again after permission is granted.
            if (!updateManager.canInstallPackages()) {
                updateManager.openInstallPermissionSettings()
                Toast.makeText(
                    activity,
                    "Разрешите установку приложений для MoonFrame",
                    Toast.LENGTH_LONG
                ).show()
                return@runOnUiThread
            }

            updateManager.downloadAndInstall(url) { msg ->
                Toast.makeText(activity, "Ошибка обновления: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }

    @JavascriptInterface
    fun openInstallSettings() {
        activity.runOnUiThread {
            updateManager.openInstallPermissionSettings()
        }
    }

    @JavascriptInterface
    fun getDeviceId(): String = progressStore.getDeviceId()

    @JavascriptInterface
    fun saveWatchProgress(key: String, json: String) = progressStore.saveWatchProgress(key, json)

    /**
     * A null from the store is turned into an empty string, so JavaScript receives "" when nothing
     * has been saved for the key.
     */
    @JavascriptInterface
    fun getWatchProgress(key: String): String = progressStore.getWatchProgress(key) ?: ""
}
