/*
 * Robolectric tests of WeChat login through the stubbed Umeng share API against the stub backend,
 * from LoginActivity's button and from the page's login web API. Each test first marks the WeChat
 * client as installed and sets a sign-in account whose unionid names the backend user. The success
 * test follows the result to the backend session, the encrypted saved user, web view cookies, the
 * login event, the React Native login event and the push alias; the failure tests check the toast
 * and that no one is logged in.
 */
package im.maka.smc.login

import android.content.pm.PackageInfo
import android.os.Message
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.reactnative.ReactConfig
import im.maka.smc.user.User
import im.maka.smc.user.UserManager
import im.maka.smc.utils.PreferenceUtil
import im.maka.smc.utils.secret.DESUtil
import im.maka.smc.web.WebViewActivity
import im.maka.smc.web.WebViewCookie
import im.maka.smc.web.X5WebView
import im.maka.webview.api.WebViewJSInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.backend.StubBackend

/** WeChat login from LoginActivity and from the web API `login`, and its error paths. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = TestSupport.pointAppAtBackend()
        // Without this package login stops at the not-installed toast; wechatNotInstalled deletes
        // it again to reach that path.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        // unionid becomes the backend username, so the success tests look the user up by it and
        // backendRefuses leaves it out to get a 400.
        UMShareAPI.setPlatformAccount(SHARE_MEDIA.WEIXIN,
                mapOf("unionid" to "wx-login-1", "nickname" to "Nick", "thumb" to "http://img/t.png"))
    }

    /**
     * The extra 300 ms after done holds lets work queued behind it, such as a toast or the finish,
     * run before the asserts.
     */
    private fun settleUntil(done: () -> Boolean) {
        TestSupport.settleUntil(done)
        TestSupport.settle(300)
    }

    /**
     * Waits for the expected toast text rather than a fixed time, since a first backend round trip
     * can be slow.
     */
    private fun clickWechatLogin(toast: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnWechatLogin).performClick()
        settleUntil { latestToast() == toast }
        return activity
    }

    /**
     * A toast built with a custom view has no plain text, so the TextView inside it is read
     * instead.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
            ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun loginActivity_logsInThroughBackend() {
        val rn = ReactConfig.getInstance().reactInstanceManager
        // The React context is made first so the login has a React Native side to emit its event
        // to.
        if (rn.currentReactContext == null) rn.createReactContextInBackground()
        val events = mutableListOf<Message>()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Observed before the click, so the single login Message, which carries the User, is
        // caught.
        UserManager.getInstance().observeLogin(activity) { events.add(it!!) }

        activity.findViewById<android.view.View>(R.id.btnWechatLogin).performClick()
        settleUntil { activity.isFinishing }

        val uid = backend.userByName("wx-login-1")!!.uid
        assertTrue(backend.requests().any { it.method() == "POST" && it.path() == "/api/v1/sessions" })
        val token = UserManager.getInstance().token!!
        assertEquals(uid, backend.uidOf(token))
        // Saved DES-encrypted, and read back by a new UserManager.
        val saved = PreferenceUtil.getValue(app, "user", null)!!
        assertFalse(saved.contains(token))
        assertTrue(DESUtil.decrypt(saved, "!@#User!").contains(token))
        // A new instance through the private constructor shows that the decrypted saved value, not
        // the singleton's memory, holds uid and token.
        val fresh = UserManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        assertEquals(uid, fresh.userId)
        assertEquals(token, fresh.token)
        // Pages learn the login through uid and token cookies; the message argument prints the
        // cookie string on failure.
        val cookies = WebViewCookie.getCookies(app)!!
        assertTrue(cookies, cookies.contains("uid=$uid") && cookies.contains("token=$token"))
        assertEquals(uid, (events.single().obj as User).id)
        val rnLogin = ReactConfig.getInstance().reactContext.catalystInstance.emittedEvents.last { it.eventName == "login" }
        assertEquals(uid, (rnLogin.eventData as ReadableMap).getString("uid"))
        assertEquals(setOf(uid), PushAgent.getInstance(app).getAliases("MAKA_SMC"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginWebApi_logsInAndAnswersThePage() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val webView = activity.findViewById<X5WebView>(R.id.webView)
        val systemWebView = webView.view as android.webkit.WebView
        val api = shadowOf(systemWebView).getJavascriptInterface("androidApi") as WebViewJSInterface

        // The page calls with a name and a callback id; the answer comes back as an evaluated
        // androidInvokeCallback holding cb1 and the uid.
        api.invoke("""{"name":"login","id":"cb1"}""")
        settleUntil { shadowOf(systemWebView).lastEvaluatedJavascript?.contains("cb1") == true }

        val uid = backend.userByName("wx-login-1")!!.uid
        assertEquals(uid, UserManager.getInstance().userId)
        val js = shadowOf(systemWebView).lastEvaluatedJavascript
        assertTrue(js, js.contains("androidInvokeCallback(\"cb1\"") && js.contains(uid))
    }

    @Test
    fun wechatNotInstalled() {
        shadowOf(app.packageManager).deletePackage("com.tencent.mm")
        clickWechatLogin("没有安装微信")
        assertEquals("没有安装微信", latestToast())
        assertFalse(UserManager.isLogin())
    }

    @Test
    fun signInError() {
        // A null account makes the stubbed sign-in fail, which gives the authorization-failed
        // toast.
        UMShareAPI.setPlatformAccount(SHARE_MEDIA.WEIXIN, null)
        clickWechatLogin("微信登录授权失败")
        assertEquals("微信登录授权失败", latestToast())
        assertFalse(UserManager.isLogin())
    }

    @Test
    fun backendRefuses() {
        // No unionid: the backend answers 400 (username and secret are required).
        UMShareAPI.setPlatformAccount(SHARE_MEDIA.WEIXIN, mapOf("nickname" to "Nick"))
        val activity = clickWechatLogin("登录失败[1]")
        assertEquals("登录失败[1]", latestToast())
        assertFalse(UserManager.isLogin())
        // On a refused login the screen stays open so the user can try again.
        assertFalse(activity.isFinishing)
    }
}
