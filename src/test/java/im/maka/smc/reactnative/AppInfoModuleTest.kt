/*
 * Robolectric tests of the AppInfo React Native module, calling its methods directly as JS would.
 * setUp resets the app's state, starts a React page through RnKit and takes the module from the
 * React context; each call gets a fresh PromiseImpl whose value or reject code the test reads. The
 * reject codes seen are -1 for user info while logged out, 1 for missing parameters and for
 * sharing without an activity, and 2 for saving an image without one.
 */
package im.maka.smc.reactnative

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.garlanex.app.reactnative.ReactPageActivity
import com.umeng.socialize.ShareAction
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.login.LoginActivity
import im.maka.smc.reactnative.RnKit.latestToastText
import im.maka.smc.reactnative.RnKit.startReactPage
import im.maka.smc.reactnative.RnKit.testUser
import im.maka.smc.user.UserManager
import im.maka.smc.web.WebUrl
import im.maka.smc.web.WebViewActivity
import im.maka.smc.web.X5WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The AppInfo native module, called as JS would once a React page has started the root view.
 * NATIVE graphics for the saved picture (class-wide, so the class needs one sandbox only).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppInfoModuleTest {
    /**
     * A getter rather than a stored value, so each use reads the Application of the current test's
     * sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var page: ActivityController<ReactPageActivity>
    private lateinit var appInfo: AppInfoModule

    @Before
    fun setUp() {
        TestSupport.pointAppAtBackend()
        page = startReactPage()
        appInfo = ReactConfig.getInstance().reactContext.getNativeModule(AppInfoModule::class.java)
    }

    /**
     * Builds the ReadableMap JS would pass: Booleans stay Booleans, every other value is put as
     * its toString.
     */
    private fun map(vararg entries: Pair<String, Any>): ReadableMap = WritableNativeMap().apply {
        for ((k, v) in entries) if (v is Boolean) putBoolean(k, v) else putString(k, v.toString())
    }

    /**
     * Runs the module call with a fresh PromiseImpl and returns it, so its value or reject fields
     * can be read afterwards.
     */
    private fun call(block: (PromiseImpl) -> Unit) = PromiseImpl().also(block)
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun constants() {
        val c = appInfo.constants!!
        assertEquals("im.maka.smc", c["package"])
        assertEquals(1, c["versionCode"])
        assertEquals("1.0.0", c["version"])
    }

    @Test
    fun userInfoWhenLoggedIn() {
        // testUser has uid u42 and token tok42; once saved, getUserInfo resolves with both.
        UserManager.getInstance().saveUser(testUser())
        val value = call { appInfo.getUserInfo(it) }.value as ReadableMap
        assertEquals("u42", value.getString("uid"))
        assertEquals("tok42", value.getString("token"))
    }

    @Test
    fun userInfoLoggedOutRejects() {
        assertEquals("-1", call { appInfo.getUserInfo(it) }.rejectCode)
    }

    @Test
    fun backFinishesThePage() {
        appInfo.back()
        assertTrue(page.get().isFinishing)
    }

    @Test
    fun loginOpensLoginActivity() {
        appInfo.login()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun openPageWithParamsAsStrings() {
        appInfo.openPage("Detail", map("name" to "x", "vip" to true))
        val intent = nextStarted()!!
        assertEquals(ReactPageActivity::class.java.name, intent.component!!.className)
        assertEquals("Detail", intent.getStringExtra("module"))
        val params = intent.getBundleExtra("params")!!
        assertEquals("x", params.getString("name"))
        // The Boolean true arrives as the string true, so params reach the page as strings.
        assertEquals("true", params.getString("vip"))
    }

    @Test
    fun openUrlInAppOrOutside() {
        // A relative url opens in WebViewActivity resolved against the saved host and resolves
        // true; target outside instead hands the absolute url to an ACTION_VIEW intent.
        val p = call { appInfo.openUrl(map("url" to "/appweb/help"), it) }
        assertEquals(true, p.value)
        val web = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(WebUrl.resolveUrl("/appweb/help"), web.getStringExtra("url"))

        call { appInfo.openUrl(map("url" to "https://example.com/x", "target" to "outside"), it) }
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/x", view.dataString)
    }

    @Test
    fun shareUrlResolvesWithResult() {
        // The WeChat client's package and application info are installed first; idle then runs the
        // posted share so the promise resolves with success.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        val p = call { appInfo.shareUrl(map("url" to "https://maka.im/s/1", "title" to "T"), it) }
        idle()
        assertEquals("success", (p.value as ReadableMap).getString("result"))
        assertEquals("https://maka.im/s/1", ShareAction.getShared().last().media.toUrl())
    }

    @Test
    fun missingDataRejectsWithOne() {
        // Without url shareUrl rejects with code 1 and a message naming the missing url; saveImage
        // with an empty map rejects with 1 too.
        val share = call { appInfo.shareUrl(map("title" to "T"), it) }
        assertEquals("1", share.rejectCode)
        assertEquals("缺少参数url", share.rejectMessage)
        assertEquals("1", call { appInfo.saveImage(map(), it) }.rejectCode)
    }

    @Test
    fun withoutActivityShareAndSaveReject() {
        // Destroying the React page leaves the module without an activity: sharing then rejects
        // with 1, saving with 2.
        page.pause().stop().destroy()
        assertEquals("1", call { appInfo.shareUrl(map("url" to "https://maka.im/s/1"), it) }.rejectCode)
        assertEquals("2", call { appInfo.saveImage(map("base64" to "AAAA"), it) }.rejectCode)
    }

    @Test
    fun sendWebBroadcastReachesWebViews() {
        // A WebViewActivity must exist to receive the broadcast; the JSON string is passed as
        // given into a guarded window._onWebMessage call.
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("url", WebUrl.resolveUrl("/appweb/a"))).setup().get()
        appInfo.sendWebBroadcast("{\"a\":1}")
        idle()
        val view = web.findViewById<X5WebView>(R.id.webView).view as android.webkit.WebView
        assertEquals("window._onWebMessage&&window._onWebMessage({\"a\":1})",
            shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun toastByType() {
        // Type 1, type -1 and another nonzero type all show the text; type 0 shows nothing,
        // checked by the unchanged shown count after idle.
        appInfo.toast(1, "成功了")
        assertEquals("成功了", latestToastText())
        appInfo.toast(-1, "失败了")
        assertEquals("失败了", latestToastText())
        appInfo.toast(7, "普通")
        assertEquals("普通", latestToastText())
        val shown = ShadowToast.shownToastCount()
        appInfo.toast(0, "不显示")
        idle()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun saveImageFromBase64() {
        // An 8×6 red PNG sent as a data URL is written as JPEG: the saved file starts with FF D8
        // and decodes to the same 8 by 6 size.
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val p = call { appInfo.saveImage(map("base64" to "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)), it) }
        // settle lets the save finish before the resolved path is read.
        TestSupport.settle()
        val bytes = File(p.value as String).readBytes()
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(8, saved.width)
        assertEquals(6, saved.height)
        // The resolved value is the saved file's path, which lies under an SMC directory.
        assertTrue((p.value as String).contains("/SMC/"))
    }

    @Test
    fun mockUserSetsTheUser() {
        // mockUser takes JSON with uid and token and logs that user in directly.
        appInfo.mockUser("{\"uid\":\"u9\",\"token\":\"t9\"}")
        assertTrue(UserManager.isLogin())
        assertEquals("u9", UserManager.getInstance().userId)
    }
}
