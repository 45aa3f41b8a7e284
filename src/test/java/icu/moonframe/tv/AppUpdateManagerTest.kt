/*
 * Runs AppUpdateManager against a loopback HTTP server that a new instance of the class starts for
 * each test. The server answers a full endpoint, one without versionCode, and the APK bytes, and
 * gives 404 for any other path. The activity starts after the server, in field order, and the
 * manager is taken from the activity, so the bridge calls in the tests drive that same instance.
 * The install tests wait for the download thread with idleUntil, then read the started activity,
 * the cached file, the last page event and the toast.
 */
package icu.moonframe.tv

import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The endpoint and the APK come from a server on loopback. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    /**
     * More than one 64 KiB buffer, so several progress events are sent, and a position-based
     * pattern, so a byte that is out of order fails the array comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * Counts APK requests to prove that a refused permission starts no download.
     */
    private var apkRequests = 0
    /**
     * Port 0 makes the system pick a free port; url() reads it back from server.address.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/full" -> """{"versionCode":7,"versionName":"1.0.6","apkUrl":"${url("/app.apk")}",
                    "siteUrl":"https://tvportal.example/new/"}""".toByteArray()
                "/bare" -> """{"siteUrl":"https://tvportal.example/"}""".toByteArray()
                "/app.apk" -> apk.also { apkRequests++ }
                else -> null
            }
            // A length of -1 sends a 404 with no body; a 200 carries its exact length, so the
            // download knows its total and reaches 100 percent.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val activity = startMainActivity().get()
    private val manager = updateManagerOf(activity)

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun fetchRemoteInfoParsesTheEndpoint() {
        val remote = manager.fetchRemoteInfo(url("/full"))!!
        assertEquals(7, remote.versionCode)
        assertEquals("1.0.6", remote.versionName)
        assertEquals(url("/app.apk"), remote.apkUrl)
        assertEquals("https://tvportal.example/new/", remote.siteUrl)
        // Without versionCode, fetchRemoteInfo gives null even though siteUrl is present.
        assertNull(manager.fetchRemoteInfo(url("/bare")))
        // A path the server does not know returns 404, which also gives null.
        assertNull(manager.fetchRemoteInfo(url("/missing")))
    }

    @Test
    fun startAppUpdateInstallsTheDownloadedApkOrShowsTheError() {
        // With the permission granted, the bridge goes straight to the download.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        manager.cacheRemoteInfo(manager.fetchRemoteInfo(url("/full"))!!)
        bridgeOf(activity).startAppUpdate()
        // The flag is set on the calling thread before the download thread runs, so it is already
        // true here.
        assertTrue(manager.updateInProgress)
        idleUntil { !manager.updateInProgress }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The "updates" segment is the path name the FileProvider gives the cache folder.
        assertEquals("content://icu.moonframe.tv.fileprovider/updates/update.apk", install.dataString)
        assertArrayEquals(apk, File(activity.cacheDir, "updates/update.apk").readBytes())
        // The content length is known, so the closing event reports 100.
        assertTrue(shadowOf(webViewOf(activity)).lastEvaluatedJavascript.contains("inProgress: false, percent: 100"))

        // An APK address the server does not know makes the download fail with HTTP 404.
        manager.cacheRemoteInfo(AppUpdateManager.RemoteInfo(7, "1.0.6", url("/gone"), ""))
        bridgeOf(activity).startAppUpdate()
        idleUntil { !manager.updateInProgress }
        // The toast joins the bridge's prefix to the exception message thrown on a non-2xx status.
        assertEquals("Ошибка обновления: HTTP 404", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startAppUpdateStopsWithoutALinkOrInstallPermission() {
        // Nothing is cached yet, so the APK address is empty and the bridge stops with a toast.
        bridgeOf(activity).startAppUpdate()
        assertEquals("Не удалось получить ссылку на обновление", ShadowToast.getTextOfLatestToast())

        manager.cacheRemoteInfo(manager.fetchRemoteInfo(url("/full"))!!)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        bridgeOf(activity).startAppUpdate()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:icu.moonframe.tv", settings.dataString)
        assertEquals("Разрешите установку приложений для MoonFrame", ShadowToast.getTextOfLatestToast())
        // The bridge opens the settings screen instead of downloading, so the flag never turns on
        // and the server gets no APK request.
        assertFalse(manager.updateInProgress)
        assertEquals(0, apkRequests)
    }
}
