package icu.moonframe.tv

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Starts MainActivity as the launcher does and waits for its first page load: the endpoint
 * can't be reached here, so the default site loads.
 */
fun startMainActivity(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The first page load doesn't happen during setup, so the main looper is idled until it does.
    idleUntil { shadowOf(webViewOf(controller.get())).lastLoadedUrl != null }
    return controller
}

fun webViewOf(activity: MainActivity): WebView =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Runs the main looper until the work of background threads has arrived. */
fun idleUntil(condition: () -> Boolean) {
    // 6000 rounds of 5 ms, about 30 s, before giving up.
    repeat(6000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

fun bridgeOf(activity: MainActivity) =
    shadowOf(webViewOf(activity)).getJavascriptInterface("MoonFrameApp") as MoonFrameAppBridge

/**
 * Reads the private field by name, so renaming it in MainActivity breaks these tests.
 */
fun updateManagerOf(activity: MainActivity): AppUpdateManager =
    ReflectionHelpers.getField(activity, "updateManager")
