/*
 * Opens WebViewActivity on a local URL and checks each web API a page can call. The call goes
 * through Page's invoke with an API name, a call id and optional JSON data. The reply for that id
 * is read with answer, or with awaitAnswer for the QR and image calls. Results are checked where
 * each API acts: intents of started activities, the web view's loads, the clipboard, files under
 * DCIM/SMC, permission requests, or the error text of the reply. The activity field is set only by
 * openPage, so every test calls openPage before touching it.
 */
package im.maka.smc.web.api

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.activity.CaptureActivity
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.umeng.socialize.ShareAction
import im.maka.smc.app.AppConfig
import im.maka.smc.web.Page
import im.maka.smc.web.WebViewActivity
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** Each web API as a page in WebViewActivity calls it through `androidApi`. */
@RunWith(RobolectricTestRunner::class)
class WebApisTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openPage; a test that reads it before calling openPage fails because the lateinit
     * property is not initialized.
     */
    private lateinit var activity: WebViewActivity

    private fun openPage(): Page {
        // The intent carries the page address in the "url" extra, the same extra
        // WebViewActivity.open fills.
        val intent = Intent(app, WebViewActivity::class.java).putExtra("url", "http://127.0.0.1/page")
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        return Page.of(activity)
    }

    @Test
    fun appInfo() {
        // The call and the read use the same id "a", which is how a reply is matched to its call.
        val info = openPage().run { invoke("appInfo", "a"); answer("a") }
        val pkg = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(app.packageName, info.getString("package"))
        assertEquals(pkg.versionName, info.getString("version"))
        // versionCode is read as an int and compared with the package's own value, not as a
        // string.
        assertEquals(pkg.versionCode, info.getInt("versionCode"))
        assertEquals(AppConfig.market, info.getString("market"))
    }

    @Test
    fun openUrlBlankSelfAndOutside() {
        val page = openPage()
        val shadow = shadowOf(activity)

        // With no target the URL opens in a new WebViewActivity, which gets the url and title as
        // extras.
        page.invoke("openUrl", "o1", JSONObject().put("url", "http://127.0.0.1/new").put("title", "New"))
        val blank = shadow.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, blank.component!!.className)
        assertEquals("http://127.0.0.1/new", blank.getStringExtra("url"))
        assertEquals("New", blank.getStringExtra("title"))

        // The "self" target loads in the current web view and starts nothing, so the next started
        // activity is null.
        page.invoke("openUrl", "o2", JSONObject().put("url", "http://127.0.0.1/same").put("target", "self"))
        assertEquals("http://127.0.0.1/same", shadowOf(page.webView.view as android.webkit.WebView).lastLoadedUrl)
        assertNull(shadow.nextStartedActivity)

        // The "outside" target hands the URL to the system as an ACTION_VIEW intent with the URL
        // as its data.
        page.invoke("openUrl", "o3", JSONObject().put("url", "http://127.0.0.1/out").put("target", "outside"))
        val outside = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("http://127.0.0.1/out", outside.dataString)
    }

    @Test
    fun shareUrlSucceedsWithWeChatInstalled() {
        // The package is installed before the page opens. With it installed the share reports
        // success; the next test leaves it out and gets an error.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val page = openPage()
        page.invoke("shareUrl", "s", JSONObject().put("platform", "wechat").put("url", "http://127.0.0.1/shared").put("title", "T"))
        assertEquals("success", page.answer("s").getString("result"))
        // ShareAction.getShared() keeps the shares made, and the last one's media must carry the
        // shared URL.
        assertEquals("http://127.0.0.1/shared", ShareAction.getShared().last().media.toUrl())
    }

    @Test
    fun shareUrlReportsErrorWithoutWeChat() {
        val page = openPage()
        page.invoke("shareUrl", "s", JSONObject().put("url", "http://127.0.0.1/shared"))
        assertEquals("error", page.answer("s").getString("result"))
    }

    @Test
    fun shareUrlWithoutUrl() {
        val page = openPage()
        page.invoke("shareUrl", "s", JSONObject().put("title", "T"))
        // A missing url is reported through the reply's "error" field with this exact text.
        assertEquals("缺少参数url", page.answer("s").getString("error"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun createQrCodeDecodesBackToTheUrl() {
        val page = openPage()
        // The size 240 is sent but not checked; the test checks only that the image decodes back
        // to the URL, query string included.
        page.invoke("createQrCode", "q", JSONObject().put("url", "http://127.0.0.1/qr?x=1").put("size", 240))
        // The reply's data is a Base64 image; native graphics mode makes decoding and getPixels
        // return real pixels for the QR reader.
        val bytes = Base64.decode(page.awaitAnswer("q").getString("data"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("http://127.0.0.1/qr?x=1", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun createQrCodeWithoutData() {
        val page = openPage()
        // With no data at all the call answers with an error rather than starting any work.
        page.invoke("createQrCode", "q")
        assertEquals("需要参数url", page.answer("q").getString("error"))
    }

    @Test
    fun scanQrCodeAnswersTheScannersResult() {
        val page = openPage()
        page.invoke("scanQrCode", "scan")
        // The scanner is started for a result; that result, once delivered to this activity,
        // becomes the reply to the call with id "scan".
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        // A RESULT_OK with a "result" extra is passed on as the reply's data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("result", "http://127.0.0.1/code"))
        assertEquals("http://127.0.0.1/code", page.answer("scan").getString("data"))
    }

    @Test
    fun scanQrCodeCanceled() {
        val page = openPage()
        page.invoke("scanQrCode", "scan")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The scanner stand-in finishes at once with RESULT_CANCELED.
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        // The scanner's own result code and intent are delivered, and they are answered as the
        // error "canceled".
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("canceled", page.answer("scan").getString("error"))
    }

    @Test
    fun copyTextFillsTheClipboard() {
        openPage().invoke("copyText", "c", JSONObject().put("text", "copied 文本"))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's first item must hold the text unchanged, non-ASCII characters included.
        assertEquals("copied 文本", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveImageWritesAJpegUnderDcimSmc() {
        // Granting the permission first lets saveImage write without asking; the denied case is
        // tested further down.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = openPage()
        // The data URL prefix is sent with the Base64 PNG, so saveImage must accept input in that
        // form.
        page.invoke("saveImage", "img", JSONObject().put("base64", "data:image/png;base64," + pngBase64()))
        val file = File(page.awaitAnswer("img").getString("file"))
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SMC")
        assertEquals(dir.absolutePath, file.parentFile!!.absolutePath)
        val bytes = file.readBytes()
        // A JPEG starts with the bytes FF D8, so the PNG input was re-encoded as JPEG.
        assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(40, saved.width)
        // The middle pixel (20, 15) of the 40 by 30 red image is checked against wide limits
        // because JPEG is lossy.
        val pixel = saved.getPixel(20, 15)
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50)
        // The file in DCIM is scanned, not copied into the gallery a second time.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveImageFromAnAnimatedImageUrlDrawsItsFrame() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A 1x1 GIF whose one pixel is red: Glide loads it as an animated (non-bitmap) drawable.
        val gif = File(app.cacheDir, "red.gif").apply {
            // The image is written to the cache dir and passed to saveImage by its file path under
            // "url".
            writeBytes("GIF89a".toByteArray() + listOf(1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0,
                    0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B).map { it.toByte() })
        }
        val page = openPage()
        page.invoke("saveImage", "img", JSONObject().put("url", gif.path))
        val bytes = File(page.awaitAnswer("img").getString("file")).readBytes()
        val pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(0, 0)
        // The saved frame's one pixel must come out red, so the animated drawable was drawn into
        // the saved image.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50)
    }

    @Test
    fun saveImagePermissionDenied() {
        val page = openPage()
        page.invoke("saveImage", "img", JSONObject().put("base64", "AAAA"))
        // With no grant, saveImage asks for WRITE_EXTERNAL_STORAGE; the test answers the request
        // as denied.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denial is turned into an error reply for the pending call "img".
        assertEquals("保存失败：没有读写SD卡权限", page.answer("img").getString("error"))
    }

    @Test
    fun saveImageWithoutData() {
        val page = openPage()
        // An empty data object, with neither base64 nor url, gets an error reply.
        page.invoke("saveImage", "img", JSONObject())
        assertEquals("缺少图片数据", page.answer("img").getString("error"))
    }

    @Test
    fun checkApiIsSupported() {
        val page = openPage()
        // invoke's return is null here, and the last script must lack the unsupported-API text;
        // orEmpty lets a null lastJs pass.
        assertNull(page.invoke("checkApi", "chk", JSONObject().put("name", "saveImage")))
        assertFalse(page.lastJs.orEmpty().contains("不支持的接口"))
    }

    private fun pngBase64(): String {
        // The image is 40 by 30 filled with red, which is the width and colour the JPEG test
        // checks after saving.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps line breaks out of the Base64 string, so it can sit in a single JSON value
        // after the data URL prefix.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
