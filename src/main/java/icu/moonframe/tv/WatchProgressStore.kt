/*
 * Keeps a per-install device ID and JSON watch-progress strings in one private SharedPreferences
 * file. Progress keys are prefixed, so they stay separate from the device ID entry.
 */
package icu.moonframe.tv

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class WatchProgressStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // If the ID is missing or blank, a random UUID is generated and saved with apply(), so
        // later calls return that same value.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    fun saveWatchProgress(key: String, json: String) {
        prefs.edit().putString(progressKey(key), json).apply()
    }

    fun getWatchProgress(key: String): String? {
        return prefs.getString(progressKey(key), null)
    }

    /**
     * For example, key "42" is stored as "wp_42".
     */
    private fun progressKey(key: String) = "wp_$key"

    companion object {
        private const val PREFS_NAME = "moonframe_watch"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
