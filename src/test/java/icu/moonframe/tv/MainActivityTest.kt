/*
 * Starts the activity once and checks the WebView setup: JavaScript on, the app's user-agent
 * suffix added once, the bridge under its JavaScript name, the default site loaded and the cache
 * cleared with disk files.
 */
package icu.moonframe.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app: the full-screen WebView with the bridge, showing the TV site. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheSiteInAFullScreenWebView() {
        val webView = webViewOf(startMainActivity().get())
        val userAgent = webView.settings.userAgentString
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(userAgent.endsWith(" MoonFrameTV/1.0.4 AndroidTV"))
        // Counting the pieces of a split finds how often the marker appears, so 1 means the suffix
        // was not added twice.
        assertEquals(1, userAgent.split("MoonFrameTV").size - 1)
        assertTrue(shadowOf(webView).getJavascriptInterface("MoonFrameApp") is MoonFrameAppBridge)
        assertEquals("https://tvportal.example/?tv=1", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles())
    }
}
