/*
 * Tests the `androidApi` JavaScript interface that X5WebView registers, with Page playing the
 * page's side. Page.invoke calls the interface with a JSON request of name, id and optional data.
 * answer then parses the reply that the bridge evaluated as a window.androidInvokeCallback script.
 * Web views are hosted either in a WebViewFragment inside a bare FragmentActivity or in a
 * WebViewActivity started by Page.open. Besides replies, the tests check scripts the bridge
 * evaluates on its own: a web message sent to other pages and to React Native, and login and
 * logout messages sent to a loaded page.
 */
package im.maka.smc.web

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import com.facebook.react.bridge.WritableMap
import com.garlanex.app.reactnative.ReactPageActivity
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.reactnative.ReactConfig
import im.maka.smc.user.User
import im.maka.smc.user.UserManager
import im.maka.smc.utils.gson.GsonUtil
import im.maka.webview.api.WebViewJSInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS bridge `androidApi` that X5WebView carries (WebApiInjector.inject). */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {

    @Test
    fun invokeRoutesByNameAndAnswersThroughAndroidInvokeCallback() {
        // A home tab: WebViewFragment hosting X5WebView, as MainActivity's pager does.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = WebViewFragment.newInstance("http://127.0.0.1/tab", false)
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val page = Page(fragment.requireView().findViewById(R.id.webView))

        // A known API returns null from invoke and answers through the callback script, which has
        // run by the time invoke returns because the looper is idled inside it.
        assertEquals(null, page.invoke("appInfo", "appInfo_1"))
        val js = page.lastJs!!
        assertTrue(js, js.startsWith("window.androidInvokeCallback&&window.androidInvokeCallback(\"appInfo_1\",{"))
        assertEquals(host.packageName, page.answer("appInfo_1").getString("package"))
    }

    @Test
    fun unknownNameAnswersNotSupported() {
        val page = Page.open()
        // An unknown name is reported twice: the return value includes the name, and the
        // callback's error omits it.
        assertEquals("不支持的接口:noSuchApi", page.invoke("noSuchApi", "x_1"))
        assertEquals("不支持的接口", page.answer("x_1").getString("error"))
    }

    @Test
    fun sendWebMessageReachesOtherWebViewsAndReactNative() {
        val sender = Page.open()
        val other = Page.open("http://127.0.0.1/other")
        // A React page is started so there is a context to receive the native_web_message event.
        Robolectric.buildActivity(ReactPageActivity::class.java).setup()

        sender.invoke("sendWebMessage", "m_1", JSONObject().put("text", "hi"))

        // The other page receives the data as a raw JSON object, while React Native gets it as a
        // string under data.
        assertEquals("window._onWebMessage&&window._onWebMessage({\"text\":\"hi\"})", other.lastJs)
        val events = ReactConfig.getInstance().reactContext.catalystInstance.emittedEvents
        val event = events.last { it.eventName == "native_web_message" }
        assertEquals("{\"text\":\"hi\"}", (event.eventData as WritableMap).getString("data"))
    }

    @Test
    fun loginAndLogoutReachALoadedPage() {
        TestSupport.pointAppAtBackend()
        val page = Page.open(WebUrl.resolveUrl("/appweb/"))
        // The page is reported as loaded before the user changes, and the login and logout scripts
        // are then checked on it.
        page.finishLoading()

        // Parsed with Gson, so only uid and token are set on the user.
        val user = GsonUtil.getDefault().fromJson("{\"uid\":\"u7\",\"token\":\"t7\"}", User::class.java)
        UserManager.getInstance().saveUser(user)
        UserManager.getInstance().notifyLogined(user)
        // The looper is idled so the login script has been evaluated before lastJs is read.
        shadowOf(Looper.getMainLooper()).idle()
        val login = page.lastJs!!
        assertTrue(login, login.startsWith("window._onNativeMessage&&window._onNativeMessage(\"login\",{"))
        assertTrue(login, login.contains("\"uid\":\"u7\""))

        UserManager.getInstance().logout()
        // The test settles for 500 ms rather than one idle before checking the empty logout
        // payload.
        TestSupport.settle(500)
        assertEquals("window._onNativeMessage&&window._onNativeMessage(\"logout\",{})", page.lastJs)
    }
}

/**
 * The page's side of a web view under Robolectric: X5WebView runs on the system WebView, whose
 * shadow holds the `androidApi` object the page calls and the last script the bridge evaluated.
 */
internal class Page(val webView: X5WebView) {
    /**
     * X5WebView wraps a platform WebView here, and its shadow records the registered interfaces
     * and evaluated scripts.
     */
    private val system get() = webView.view as android.webkit.WebView
    private val shadow get() = shadowOf(system)

    /** What the page's `androidApi.invoke(JSON.stringify({name, id, data}))` returns. */
    fun invoke(name: String, id: String, data: JSONObject? = null): String? {
        val payload = JSONObject().put("name", name).put("id", id)
        if (data != null) payload.put("data", data)
        // The cast expects the object registered as androidApi to be a WebViewJSInterface.
        val bridge = shadow.getJavascriptInterface("androidApi") as WebViewJSInterface
        val result = bridge.invoke(payload.toString())
        // Idling after the call lets work the bridge posted to the main thread, such as the
        // callback script, run before the caller reads lastJs.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    val lastJs: String? get() = shadow.lastEvaluatedJavascript

    /** The data the bridge handed to window.androidInvokeCallback for [id]. */
    fun answer(id: String): JSONObject {
        val js = lastJs ?: throw AssertionError("no script evaluated")
        // JSONObject.quote writes the id as the script does, as a JSON string. For appInfo_1 the
        // prefix ends with ("appInfo_1",, and substring cuts off the final ')' to leave the JSON
        // object.
        val prefix = "window.androidInvokeCallback&&window.androidInvokeCallback(${JSONObject.quote(id)},"
        assertTrue(js, js.startsWith(prefix) && js.endsWith(")"))
        return JSONObject(js.substring(prefix.length, js.length - 1))
    }

    /** [answer] once the API's background work has handed it to the page (up to 20 s). */
    fun awaitAnswer(id: String): JSONObject {
        val prefix = "window.androidInvokeCallback&&window.androidInvokeCallback(${JSONObject.quote(id)},"
        // Waits only for a callback to this id; answer reads just lastJs, so any script evaluated
        // after it would hide it.
        TestSupport.settleUntil { lastJs?.startsWith(prefix) == true }
        return answer(id)
    }

    /** The engine's report that the page finished loading. */
    fun finishLoading() {
        // Passes the view's current URL, falling back to the last loaded one when that is null.
        shadow.webViewClient.onPageFinished(system, webView.url ?: shadow.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * Expects the activity's layout to hold an X5WebView with id webView.
         */
        fun of(activity: Activity) = Page(activity.findViewById(R.id.webView))

        /** WebViewActivity.open(url) as the app starts it. */
        fun open(url: String = "http://127.0.0.1/page"): Page {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, WebViewActivity::class.java).putExtra("url", url)
            return of(Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get())
        }
    }
}
