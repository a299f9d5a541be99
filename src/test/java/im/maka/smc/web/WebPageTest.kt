/*
 * Drives WebViewActivity and EntryActivity under Robolectric and checks them through the system
 * WebView inside X5WebView and its ShadowWebView, which records the loaded URL, the settings, the
 * clients and the last evaluated script. The helpers act as the engine and the page. callBridge
 * calls the "androidApi" interface the way page script would, then drains the main looper.
 * loadPage replays the engine's start and finish callbacks for the URL the activity loaded. The
 * EntryActivity tests start through startEntry, which points the app at the backend first. Each
 * then feeds a finished or failed load and waits for the loading view to go.
 */
package im.maka.smc.web

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.webview.api.WebViewJSInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** WebViewActivity and EntryActivity. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    /** tbssdk's X5 WebView wraps a system WebView under Robolectric; this is that view. */
    private fun Activity.systemWebView() = findViewById<X5WebView>(R.id.webView).view as android.webkit.WebView
    /**
     * The shadow holds lastLoadedUrl, lastEvaluatedJavascript, the registered JavaScript
     * interfaces and the web view and chrome clients the activity set, so each assertion below
     * reads it.
     */
    private fun Activity.page(): ShadowWebView = shadowOf(systemWebView())

    /** What the page's script does: window.androidApi.invoke(...). */
    private fun Activity.callBridge(name: String, data: String = "{}") {
        // The cast fails the test at once if the activity registered something other than a
        // WebViewJSInterface under "androidApi".
        val bridge = page().getJavascriptInterface("androidApi") as WebViewJSInterface
        // The data is pasted in raw, so it must already be a JSON literal; for example,
        // callBridge("back") sends {"name":"back","id":"1","data":{}}.
        bridge.invoke("""{"name":"$name","id":"1","data":$data}""")
        // Idling runs whatever the call posted to the main thread, so changes to views or
        // evaluated scripts are visible to the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The engine's callbacks for the page it was given: started, then finished. */
    private fun android.webkit.WebView.loadPage() {
        val engine = shadowOf(this)
        // Started comes before finished, in the order the engine uses; reusing lastLoadedUrl makes
        // both callbacks name the page the activity actually loaded.
        engine.webViewClient.onPageStarted(this, engine.lastLoadedUrl, null)
        engine.webViewClient.onPageFinished(this, engine.lastLoadedUrl)
    }

    /**
     * setup() takes the activity through create, start and resume, so its URL has been loaded when
     * this returns.
     */
    private fun startFrom(intent: Intent): WebViewActivity =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    @Test
    fun openLoadsUrlAndShowsTitle() {
        val url = "http://${TestSupport.pointAppAtBackend().host()}/appweb/page"
        // open starts an activity from the application context rather than returning one, so the
        // intent it produced is taken from the application's shadow and replayed below; this
        // checks that open's intent carries the url and title.
        WebViewActivity.open(RuntimeEnvironment.getApplication(), url, "标题")
        val activity = startFrom(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(url, activity.page().lastLoadedUrl)
        assertEquals("标题", activity.findViewById<TextView>(R.id.titleView).text.toString())
        val settings = activity.systemWebView().settings
        // All three file-access settings must be off; one assertion covers them, so any one left
        // on fails it.
        assertFalse(settings.allowFileAccess || settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
    }

    @Test
    fun confirmCanceledByTheNegativeButton() {
        val activity = startFrom(Intent().putExtra("url", "http://127.0.0.1/page"))
        // The empty receiver is enough because the JsResult shadow records whether cancel or
        // confirm was called.
        val jsResult = JsResult(JsResult.ResultReceiver { })
        activity.page().webChromeClient.onJsConfirm(activity.systemWebView(), "http://127.0.0.1/page", "确定?", jsResult)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative-button click is handled on the main looper, so it is drained before asking
        // whether the result was cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(jsResult).wasCancelled())
    }

    @Test
    fun pageCallsThroughBridgeActOnScreen() {
        val activity = startFrom(Intent().putExtra("url", "http://${TestSupport.pointAppAtBackend().host()}/appweb/page"))
        // The page is finished before the bridge calls, as it would be when a live page makes
        // them.
        activity.systemWebView().loadPage()

        // One right button named "share" becomes the first child of rightButtons; clicking it must
        // send btnClick with that name back to the page through _onNativeMessage.
        activity.callBridge("configTitleBar", """{"rightButtons":[{"text":"分享","name":"share"}]}""")
        val button = activity.findViewById<LinearLayout>(R.id.rightButtons).getChildAt(0) as TextView
        assertEquals("分享", button.text.toString())
        button.performClick()
        assertTrue(activity.page().lastEvaluatedJavascript.contains("_onNativeMessage(\"btnClick\",{\"name\":\"share\"})"))

        activity.callBridge("disableRefresh")
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled)

        // "back" is handed to the page as a "back" message and leaves the activity running, while
        // "close" finishes it.
        activity.callBridge("back")
        assertTrue(activity.page().lastEvaluatedJavascript.contains("_onNativeMessage(\"back\""))
        assertFalse(activity.isFinishing)

        activity.callBridge("close")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlLoadsNothing() {
        // With no "url" extra the activity loads nothing, so lastLoadedUrl stays null.
        val activity = startFrom(Intent())
        assertNull(activity.page().lastLoadedUrl)
    }

    private fun startEntry(): EntryActivity {
        // The backend is set before the activity is built, because EntryActivity reads it to form
        // the /appweb/ URL it loads on creation.
        TestSupport.pointAppAtBackend()
        val activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        assertEquals("http://${TestSupport.backend.host()}/appweb/", activity.page().lastLoadedUrl)
        assertEquals(2, activity.findViewById<FrameLayout>(R.id.content).childCount) // page and loading view
        return activity
    }

    private fun EntryActivity.loadingRemovedAfterASecond() {
        // The loading view must still be present right after the load callback; idleFor then runs
        // main-looper tasks due within 1.5 s, so a removal delayed by more than that would fail
        // the check for one child.
        assertEquals(2, findViewById<FrameLayout>(R.id.content).childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(1, findViewById<FrameLayout>(R.id.content).childCount)
    }

    @Test
    fun entryLoadsAppWebWithLoadingViewUntilPageFinishes() {
        val activity = startEntry()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.titleBar).visibility)
        // EntryActivity hides the title bar and ends the user agent with "/SMC_MAIN/".
        assertTrue(activity.systemWebView().settings.userAgentString.endsWith("/SMC_MAIN/"))
        activity.systemWebView().loadPage()
        activity.loadingRemovedAfterASecond()
    }

    @Test
    fun entryRemovesLoadingViewWhenPageFails() {
        val activity = startEntry()
        val url = activity.page().lastLoadedUrl
        // isForMainFrame is true, so the error stands for the page's own load failing rather than
        // a sub-resource.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "connection refused"
        }
        // A failed load must clear the loading view on the same schedule as a finished one.
        activity.page().webViewClient.onReceivedError(activity.systemWebView(), request, error)
        activity.loadingRemovedAfterASecond()
    }
}
