/*
 * Robolectric tests of three ways the app logs out: the page's logout web API, the React Native
 * AppInfo module's logout, and an HTTP answer the HttpObserver treats as not logged in. Before
 * each test a user logs in through the WeChat button against the stub backend, and its uid and
 * token are kept. Each test then checks one end state through assertLoggedOut: the session dropped
 * on the backend, no saved user, no token cookie and no push alias.
 */
package im.maka.smc.login

import android.content.pm.PackageInfo
import android.os.Message
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.reactnative.AppInfoModule
import im.maka.smc.reactnative.ReactConfig
import im.maka.smc.user.User
import im.maka.smc.user.UserApi
import im.maka.smc.user.UserManager
import im.maka.smc.utils.PreferenceUtil
import im.maka.smc.utils.http.ApiException
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.utils.http.HttpObserver
import im.maka.smc.utils.http.transformer.HttpTransformer
import im.maka.smc.web.WebViewActivity
import im.maka.smc.web.WebViewCookie
import im.maka.smc.web.X5WebView
import im.maka.webview.api.WebViewJSInterface
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/** Logout from the web API `logout`, from React Native's AppInfo.logout, and on API code 402. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: StubBackend
    private lateinit var uid: String
    private lateinit var token: String

    @Before
    fun logIn() {
        backend = TestSupport.pointAppAtBackend()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        UMShareAPI.setPlatformAccount(SHARE_MEDIA.WEIXIN, mapOf("unionid" to "wx-logout-1", "nickname" to "Out"))
        Robolectric.buildActivity(LoginActivity::class.java).setup().get()
                .findViewById<android.view.View>(R.id.btnWechatLogin).performClick()
        // The push alias is waited for as well, so the later empty-alias check compares against an
        // alias that really was set.
        settleUntil { UserManager.isLogin() && PushAgent.getInstance(app).getAliases("MAKA_SMC").isNotEmpty() }
        uid = UserManager.getInstance().userId!!
        token = UserManager.getInstance().token!!
        assertEquals(setOf(uid), PushAgent.getInstance(app).getAliases("MAKA_SMC"))
    }

    private fun settleUntil(done: () -> Boolean) {
        TestSupport.settleUntil(done)
        TestSupport.settle(300)
    }

    private fun assertLoggedOut() {
        // Waits until the backend has dropped this token's session, then checks the app's local
        // state.
        settleUntil { backend.droppedSessions().contains(token) }
        assertFalse(UserManager.isLogin())
        assertNull(PreferenceUtil.getValue(app, "user", null))
        val cookies = WebViewCookie.getCookies(app)
        // getCookies may give null once cleared; null counts as having no token cookie.
        assertFalse("$cookies", cookies?.contains("token=") ?: false)
        assertTrue(backend.droppedSessions().contains(token))
        assertTrue(PushAgent.getInstance(app).getAliases("MAKA_SMC").isEmpty())
    }

    @Test
    fun logoutWebApi() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val events = mutableListOf<Message>()
        // Observed before invoke so exactly one logout Message, carrying the logged-out User, is
        // recorded.
        UserManager.getInstance().observeLogout(activity) { events.add(it!!) }
        val webView = activity.findViewById<X5WebView>(R.id.webView).view as android.webkit.WebView
        val api = shadowOf(webView).getJavascriptInterface("androidApi") as WebViewJSInterface

        api.invoke("""{"name":"logout","id":"cb2"}""")

        assertLoggedOut()
        assertEquals(1, events.size)
        assertEquals(uid, (events.first().obj as User).id)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("androidInvokeCallback(\"cb2\""))
    }

    @Test
    fun appInfoModuleLogout() {
        val rn = ReactConfig.getInstance().reactInstanceManager
        // The module needs a React context; one is created only if none exists yet.
        if (rn.currentReactContext == null) rn.createReactContextInBackground()
        ReactConfig.getInstance().reactContext.getNativeModule(AppInfoModule::class.java)!!.logout()

        assertLoggedOut()
        assertTrue(ReactConfig.getInstance().reactContext.catalystInstance.emittedEvents.any { it.eventName == "logout" })
    }

    @Test
    fun httpObserverLogsOutOnNotLoggedIn() {
        var failure: Throwable? = null
        // Another user's data: the backend answers 402 (not logged in).
        HttpApi.get(UserApi::class.java).getUserData("no-such-user")
                .compose(HttpTransformer())
                .subscribe(object : HttpObserver<User>() {
                    override fun completed() {}
                    override fun error(e: Throwable) { failure = e }
                    override fun next(t: User) {}
                    override fun subscribe(d: Disposable) {}
                })

        assertLoggedOut()
        // The observer's error gets an ApiException, and the logout also starts LoginActivity from
        // the Application context.
        assertTrue(failure is ApiException)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
