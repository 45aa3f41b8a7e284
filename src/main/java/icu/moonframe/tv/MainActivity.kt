/*
 * Hosts the portal site in a full-screen Android TV WebView and confines navigation to the portal
 * hosts. Before the first load, onCreate fetches remote config on a single background thread,
 * which may replace siteUrl; it then either loads the site or restores the saved WebView state on
 * the UI thread. Fullscreen video is shown by swapping the chrome client's custom view in for the
 * WebView. Update status cached in AppUpdateManager is pushed into the page as a
 * 'moonframe-update-status' DOM event after each page finish and each successful remote fetch.
 * onResume reloads stale pages and throttles update checks, and onPause asks the page to flush
 * watch progress.
 */
package icu.moonframe.tv

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var updateManager: AppUpdateManager
    private lateinit var progressStore: WatchProgressStore

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Stays 0 until the first page finishes or state is restored, so onResume never reloads before
     * the site has loaded once.
     */
    private var lastLoadAt = 0L
    private var lastUpdateCheckAt = 0L
    /**
     * fetchRemoteConfig may replace this default with an https URL from the remote config before
     * the first load reads it.
     */
    private var siteUrl = "https://tvportal.example/"
    /**
     * 600,000 ms between stale-page reloads and 1,800,000 ms between unforced update checks.
     */
    private val reloadIntervalMs = 10 * 60 * 1000L
    private val updateCheckIntervalMs = 30 * 60 * 1000L
    /**
     * One worker thread, so the config fetch and update checks run one after another, never at the
     * same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        // The manager gets a lambda that returns the WebView, not the view itself.
        updateManager = AppUpdateManager(this) { webView }
        progressStore = WatchProgressStore(this)
        webView.setBackgroundColor(Color.parseColor("#06060b"))
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setContentView(webView)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets page video start without a remote-control press.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = false
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = buildUserAgent(userAgentString)
        }
        // The page reaches the bridge as the global object window.MoonFrameApp.
        webView.addJavascriptInterface(
            MoonFrameAppBridge(this, updateManager, progressStore),
            "MoonFrameApp"
        )

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val next = request?.url?.toString().orEmpty()
                if (next.isBlank()) return false
                return !isAllowedUrl(next)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // onResume measures page staleness from this timestamp.
                lastLoadAt = System.currentTimeMillis()
                notifyWebAboutUpdate()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                // Only one custom view is shown at a time, and any later request is dismissed at
                // once through its own callback.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                // The WebView is hidden and the video view is added to the same parent, the
                // content frame set by setContentView, filling it.
                webView.visibility = View.GONE
                (webView.parent as? android.view.ViewGroup)?.addView(
                    view,
                    android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }

            override fun onHideCustomView() {
                customView?.let {
                    (it.parent as? android.view.ViewGroup)?.removeView(it)
                }
                customView = null
                // The custom view is detached before the WebView is told it was hidden and made
                // visible again.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Steps back through page history first. Otherwise this callback disables
                    // itself and re-dispatches, so the default back handling runs.
                    if (webView.canGoBack()) {
                        webView.goBack()
                        return
                    }
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )

        // The first load waits for the config fetch. onReady runs from a finally block, so the
        // page still loads if every fetch fails.
        fetchRemoteConfig {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState)
                // A restored page counts as freshly loaded, which restarts the reload timer.
                lastLoadAt = System.currentTimeMillis()
            } else {
                loadSite(force = true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // For example, 11 minutes after the last load, 660,000 > 600,000, so the page reloads
        // without clearing the cache.
        if (System.currentTimeMillis() - lastLoadAt > reloadIntervalMs && lastLoadAt > 0L) {
            loadSite(force = false)
        }
        maybeCheckForAppUpdate(false)
    }

    override fun onPause() {
        // Calls the page's flush hook only if it exists; errors are caught inside the script.
        webView.evaluateJavascript(
            "(function(){try{window.__moonframeFlushProgress&&window.__moonframeFlushProgress();}catch(e){}})();",
            null
        )
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                // The Back key first leaves fullscreen video, then goes back in history, and only
                // then falls through to the default handling.
                webView.webChromeClient?.onHideCustomView()
                return true
            }
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun buildUserAgent(base: String): String {
        // Keeps the tag from being appended twice.
        if (base.contains("MoonFrameTV")) return base
        return "$base MoonFrameTV/${BuildConfig.VERSION_NAME} AndroidTV"
    }

    /**
     * This is an exact match on scheme and host. Any other link returns true from
     * shouldOverrideUrlLoading, so the WebView does not navigate to it.
     */
    private fun isAllowedUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "https" &&
            (uri.host == "tvportal.example" || uri.host == "www.tvportal.example")
    }

    private fun loadSite(force: Boolean) {
        val url = if (siteUrl.contains("?")) "$siteUrl&tv=1" else "$siteUrl?tv=1"
        if (force) {
            // A forced load also clears the disk cache, because true is passed.
            webView.clearCache(true)
        }
        webView.loadUrl(url)
    }

    private fun fetchRemoteConfig(onReady: () -> Unit) {
        executor.execute {
            try {
                // The update manager's parsed result is the first source of config. On success it
                // is cached, the page is notified, and the raw fallback is skipped.
                val remote = updateManager.fetchRemoteInfo("https://tvportal.example/api/tv-app")
                if (remote != null) {
                    if (remote.siteUrl.startsWith("https://")) {
                        siteUrl = remote.siteUrl
                    }
                    updateManager.cacheRemoteInfo(remote)
                    runOnUiThread { notifyWebAboutUpdate() }
                    return@execute
                }

                // No info from the update manager: read siteUrl straight from the endpoint
                val conn = (URL("https://tvportal.example/api/tv-app").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                }
                if (conn.responseCode in 200..299) {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    val payload = JSONObject(json)
                    val nextUrl = payload.optString("siteUrl", siteUrl)
                    if (nextUrl.startsWith("https://")) {
                        siteUrl = if (nextUrl.endsWith("/")) nextUrl else "$nextUrl/"
                    }
                }
            } catch (_: Exception) {
            } finally {
                runOnUiThread {
                    onReady()
                    // A forced update check always follows the first load, whatever the throttle
                    // says.
                    maybeCheckForAppUpdate(true)
                }
            }
        }
    }

    private fun maybeCheckForAppUpdate(force: Boolean) {
        val now = System.currentTimeMillis()
        // For example, a check 20 minutes after the last one (1,200,000 < 1,800,000) is skipped
        // unless forced.
        if (!force && now - lastUpdateCheckAt < updateCheckIntervalMs) {
            return
        }
        // The time is recorded before the fetch, so a failed fetch also waits out the interval.
        lastUpdateCheckAt = now
        executor.execute {
            // A null result caches nothing and sends no event.
            val remote = updateManager.fetchRemoteInfo("https://tvportal.example/api/tv-app") ?: return@execute
            updateManager.cacheRemoteInfo(remote)
            runOnUiThread { notifyWebAboutUpdate() }
        }
    }

    private fun notifyWebAboutUpdate() {
        // Guards calls made before onCreate has assigned the WebView.
        if (!::webView.isInitialized) return
        val available = updateManager.isUpdateAvailable(updateManager.lastRemoteVersionCode)
        // The remote name goes through JSONObject.quote, which yields a quoted JavaScript string
        // literal. The local name is placed inside plain quotes.
        val js = """
            window.dispatchEvent(new CustomEvent('moonframe-update-status', {
              detail: {
                available: $available,
                localVersion: ${BuildConfig.VERSION_CODE},
                localVersionName: "${BuildConfig.VERSION_NAME}",
                remoteVersion: ${updateManager.lastRemoteVersionCode},
                remoteVersionName: ${JSONObject.quote(updateManager.lastRemoteVersionName)},
                inProgress: ${updateManager.updateInProgress}
              }
            }));
            """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
}
