/*
 * Drives MainActivity through its WebView clients, key handling, lifecycle controller and
 * JavaScript bridge, and checks the results on the shadow WebView. Each test starts its own
 * activity through startMainActivity, so the default site has loaded before any step. Update state
 * comes from cacheRemoteInfo on the activity's own AppUpdateManager, and the tests read it back
 * through the page's status event or the bridge. The resume and recreate checks advance the main
 * looper clock instead of waiting in real time. The tests read device id and watch progress only
 * through the bridge, apart from writing a blank id straight into its preferences.
 */
package icu.moonframe.tv

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityBehaviourTest {
    private val controller = startMainActivity()
    private val activity = controller.get()
    private val webView = webViewOf(activity)
    private val shadow = shadowOf(webView)
    private val bridge = bridgeOf(activity)
    private val siteUrl = "https://tvportal.example/?tv=1"

    /**
     * Every method called on the proxy returns the parsed Uri, so getUrl gives the address under
     * test.
     */
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun linksOffTheSiteAreNotFollowed() {
        val client = shadow.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://tvportal.example/watch/1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.tvportal.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://tvportal.example.elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("")))
    }

    @Test
    fun finishedPageGetsTheUpdateStatus() {
        // Nothing cached yet: remoteVersion is 0, which is not above the app's version.
        shadow.webViewClient.onPageFinished(webView, siteUrl)
        var js = shadow.lastEvaluatedJavascript
        assertTrue(js.contains("'moonframe-update-status'"))
        assertTrue(js.contains("available: false") && js.contains("remoteVersion: 0,"))

        // Remote 7 against local 5 makes the update available.
        updateManagerOf(activity).cacheRemoteInfo(AppUpdateManager.RemoteInfo(7, "1.0.6", "", ""))
        shadow.webViewClient.onPageFinished(webView, siteUrl)
        js = shadow.lastEvaluatedJavascript
        assertTrue(js.contains("available: true") && js.contains("localVersion: 5,"))
        assertTrue(js.contains("remoteVersion: 7,") && js.contains("remoteVersionName: \"1.0.6\""))
        assertTrue(js.contains("inProgress: false"))
    }

    @Test
    fun backKeyLeavesFullscreenVideoThenGoesBackInHistory() {
        val video = View(activity)
        var hidden = 0
        var dismissed = 0
        // Showing a video hides the WebView and puts the video into the WebView's parent.
        shadow.webChromeClient.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, webView.visibility)
        assertSame(webView.parent, video.parent)
        // A second show while a video is up is refused at once through its own callback; the first
        // video stays.
        shadow.webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { dismissed++ })
        assertEquals(1, dismissed)

        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        shadow.setCanGoBack(true)
        // The first back removes the video, runs its hide callback once and shows the WebView
        // again, without going back in history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(0, shadow.goBackInvocations)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadow.goBackInvocations)
        // With no history left, back on the key path does not call goBack.
        shadow.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadow.goBackInvocations)
    }

    @Test
    fun backThroughTheDispatcherGoesBackThenFinishes() {
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        // Without history, back through the dispatcher finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(instrumentedPackages = ["icu.moonframe.tv"])
    fun resumeReloadsAfterTenMinutesPauseFlushesAndRestoreKeepsHistory() {
        shadow.webViewClient.onPageFinished(webView, siteUrl)
        // Resets the flag so the later checks see only cache clears made after the first page.
        ReflectionHelpers.setField(shadow, "clearCacheCalled", false)
        webView.loadUrl("https://tvportal.example/watch/1")
        shadow.pushEntryToHistory("https://tvportal.example/watch/1")
        controller.pause()
        // Pausing asks the page to flush its progress through a JavaScript call.
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.__moonframeFlushProgress()"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        // After exactly ten minutes paused, resume keeps the current page.
        controller.resume()
        assertEquals("https://tvportal.example/watch/1", shadow.lastLoadedUrl)
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.resume()
        // The next resume, a second later, loads the site address again, and the cache is left
        // alone.
        assertEquals(siteUrl, shadow.lastLoadedUrl)
        assertFalse(shadow.wasClearCacheCalled())

        controller.recreate()
        val restored = webViewOf(controller.get())
        // The restored history arrives later on the main looper, so the test waits for it.
        idleUntil { restored.copyBackForwardList().size > 0 }
        assertEquals("https://tvportal.example/watch/1", restored.copyBackForwardList().currentItem!!.url)
        assertFalse(shadowOf(restored).wasClearCacheCalled())
    }

    @Test
    fun deviceIdIsCreatedOnceAndABlankOneIsReplaced() {
        val id = bridge.getDeviceId()
        assertTrue(id.isNotBlank())
        assertEquals(id, bridge.getDeviceId())
        controller.recreate()
        assertEquals(id, bridgeOf(controller.get()).getDeviceId())

        // A blank id is written straight into the bridge's preferences file; the next read
        // replaces it with a new id.
        activity.getSharedPreferences("moonframe_watch", Context.MODE_PRIVATE).edit()
            .putString("device_id", " ").commit()
        val replaced = bridge.getDeviceId()
        assertTrue(replaced.isNotBlank())
        assertNotEquals(id, replaced)
    }

    @Test
    fun watchProgressIsKeptPerKey() {
        val id = bridge.getDeviceId()
        bridge.saveWatchProgress("film-1", """{"t":10}""")
        // A progress key named like the device id does not change the id.
        bridge.saveWatchProgress("device_id", """{"t":30}""")
        assertEquals("""{"t":10}""", bridge.getWatchProgress("film-1"))
        // A key that was never saved gives the empty string.
        assertEquals("", bridge.getWatchProgress("film-3"))
        assertEquals(id, bridge.getDeviceId())
    }

    @Test
    fun updateIsAvailableOnlyAboveTheAppsVersion() {
        val manager = updateManagerOf(activity)
        assertFalse(bridge.isUpdateAvailable())
        // The app is at version code 5, so a remote 5 is no update and a remote 6 is.
        manager.cacheRemoteInfo(AppUpdateManager.RemoteInfo(5, "1.0.4", "", ""))
        assertFalse(bridge.isUpdateAvailable())
        manager.cacheRemoteInfo(AppUpdateManager.RemoteInfo(6, "1.0.5", "", ""))
        assertTrue(bridge.isUpdateAvailable())
        assertEquals(6, bridge.getRemoteVersionCode())
        assertEquals("1.0.5", bridge.getRemoteVersionName())
    }
}
