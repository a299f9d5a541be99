/*
 * Robolectric tests that start MainActivity against the stub backend and check its tab bar: six
 * built-in tabs when no config is cached, remote tabs replacing them and being saved, a broken
 * cached value treated as absent, selection, the login gate, a quick second tap reloading, and
 * back asking the page first. Every test goes through start, which resets the app's shared state
 * through TestSupport before building the activity.
 */
package im.maka.smc.home

import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.message.PushAgent
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.app.AppConfig
import im.maka.smc.login.LoginActivity
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.web.WebViewFragment
import im.maka.smc.web.X5WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start and the home tabs, and the saved web_host reaching the API calls. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Two tabs whose icons point back at the stub backend, so loading them needs no outside host;
     * the expected order is 商店 then 作品.
     */
    private fun remoteConfig(): String {
        val icon = """{"2x":"http://${TestSupport.backend.host()}/icon.png"}"""
        return """{"textColor":"#999999","textActiveColor":"#000000","tabs":[
            {"tag":"store","name":"商店","url":"appweb/store","normalIcon":$icon,"activeIcon":$icon},
            {"tag":"event","name":"作品","url":"appweb/works","normalIcon":$icon,"activeIcon":$icon}]}"""
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * The backend's tab config is set before the activity is built, so whatever config request the
     * start makes is answered with it; settle then runs the io work and its main-thread posts.
     */
    private fun start(tabConfig: String?): MainActivity {
        TestSupport.pointAppAtBackend().setTabConfig(tabConfig)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle()
        shadowOf(activity).nextStartedActivity // the login screen BaseActivity opens over the logged-out home
        return activity
    }

    private fun MainActivity.tabs() = findViewById<LinearLayout>(R.id.tabLayout)
    private fun MainActivity.tabTexts() =
        (0 until tabs().childCount).map { tabs().getChildAt(it).findViewById<TextView>(R.id.tab_text).text.toString() }
    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.viewPager)

    /** The tab page's web view: the system WebView that tbssdk's X5 WebView wraps under Robolectric. */
    private fun MainActivity.pageWebView(tabUrl: String): android.webkit.WebView {
        // Finds the fragment by its url argument, for example appweb/test; first throws when no
        // tab page was made for that url.
        val fragment = supportFragmentManager.fragments.filterIsInstance<WebViewFragment>()
            .first { it.arguments?.getString("url") == tabUrl }
        return fragment.requireView().findViewById<X5WebView>(R.id.webView).view as android.webkit.WebView
    }

    /** The engine's callbacks for the page it was given: started, then finished. */
    private fun android.webkit.WebView.loadPage() {
        val engine = shadowOf(this)
        engine.webViewClient.onPageStarted(this, engine.lastLoadedUrl, null)
        engine.webViewClient.onPageFinished(this, engine.lastLoadedUrl)
    }

    private fun url(path: String) = "http://${TestSupport.backend.host()}/$path"

    @Test
    fun appSetsUpAndShowsSixDefaultTabsWithoutCachedConfig() {
        // A null config leaves the app with only its built-in tabs; the start also registers push
        // and sets AppConfig.context to the test Application.
        val activity = start(null)
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, AppConfig.context)
        assertNotNull(PushAgent.getInstance(app).registrationId)
        assertNotNull(PushAgent.getInstance(app).notificationClickHandler)
        assertEquals(listOf("测试", "数据", "内容", "任务", "客户", "成员"), activity.tabTexts())
        assertTrue(activity.tabs().getChildAt(0).isSelected)
        assertEquals(url("appweb/test"), shadowOf(activity.pageWebView("appweb/test")).lastLoadedUrl)
    }

    @Test
    fun remoteTabsFromSavedHostReplaceDefaultsAndAreCached() {
        // The backend is shared by all tests in the JVM, so only requests made after this count
        // are searched for the tab config call.
        val before = TestSupport.backend.requests().size
        val activity = start(remoteConfig())
        assertEquals(url(""), HttpApi.IP)
        assertTrue(TestSupport.backend.requests().drop(before).any { it.path == "/appweb/api/tab_config" && it.status == 200 })
        assertEquals(listOf("商店", "作品"), activity.tabTexts())
        assertTrue(prefs().getString("homeTabConfig", "")!!.contains("appweb/works"))
    }

    @Test
    fun brokenCachedConfigCountsAsNoCache() {
        // commit writes at once, so the unparseable value is in place before the start reads it;
        // it must not stop the remote tabs from showing.
        prefs().edit().putString("homeTabConfig", "{\"tabs\":[broken").commit()
        val activity = start(remoteConfig())
        assertEquals(listOf("商店", "作品"), activity.tabTexts())
    }

    @Test
    fun selectingTabShowsItsPage() {
        val activity = start(null)
        // Index 1 is the second built-in tab, whose page is appweb/data; the short settle lets the
        // pager switch and the page load.
        activity.tabs().getChildAt(1).performClick()
        TestSupport.settle(200)
        assertEquals(1, activity.pager().currentItem)
        assertTrue(activity.tabs().getChildAt(1).isSelected)
        assertFalse(activity.tabs().getChildAt(0).isSelected)
        assertEquals(url("appweb/data"), shadowOf(activity.pageWebView("appweb/data")).lastLoadedUrl)
    }

    @Test
    fun needLoginTabWhileLoggedOutOpensLoginAndStaysUnselected() {
        val activity = start(null)
        // The fourth built-in tab needs login: while logged out the click opens LoginActivity and
        // selection and pager stay on tab 0.
        activity.tabs().getChildAt(3).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(activity.tabs().getChildAt(3).isSelected)
        assertTrue(activity.tabs().getChildAt(0).isSelected)
        assertEquals(0, activity.pager().currentItem)
    }

    @Test
    fun secondTapWithin400msRefreshesSelectedPage() {
        val activity = start(null)
        val page = shadowOf(activity.pageWebView("appweb/test"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a first tap, not the second of a pair
        // Tapping the already selected tab once does not reload; a second tap 300 ms later, inside
        // the 400 ms window, reloads exactly once.
        activity.tabs().getChildAt(0).performClick()
        assertEquals(0, page.reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        activity.tabs().getChildAt(0).performClick()
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun backGoesToThePageFirst() {
        val activity = start(null)
        val view = activity.pageWebView("appweb/test")
        view.loadPage()
        val page = shadowOf(view)
        // Back is first sent to the loaded page as a back message; the activity stays open while
        // the answer is pending.
        activity.onBackPressed()
        assertTrue(page.lastEvaluatedJavascript.contains("_onNativeMessage(\"back\""))
        assertFalse(activity.isFinishing)
        // Only when the script answers false and the view can go back does goBack run, and the
        // activity still does not finish.
        page.setCanGoBack(true)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false") // the page did not handle it
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
