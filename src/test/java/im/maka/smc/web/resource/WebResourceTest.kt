/*
 * Checks what the page's web view client returns from shouldInterceptRequest. A bundled library
 * URL is answered from the app's assets. A cached file of the app's resource host is read from
 * CacheResource.cacheDir under the MD5 hex of its URL. Any other URL gets null and is left to the
 * engine. A download cut short must also return null and leave no cache file behind.
 */
package im.maka.smc.web.resource

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import im.maka.smc.utils.secret.MD5Util
import im.maka.smc.web.Page
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** What the page's web view serves locally when the engine asks for a resource. */
@RunWith(RobolectricTestRunner::class)
class WebResourceTest {

    /** The engine asking the web view of a WebViewActivity page for [url]. */
    private fun request(url: String): WebResourceResponse? {
        // Each call opens a fresh page and asks its system web view's client directly, as the
        // engine would for a sub-resource GET with no headers.
        val system = Page.open().webView.view as WebView
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        return shadowOf(system).webViewClient.shouldInterceptRequest(system, request)
    }

    @Test
    fun bundledAssetIsServedFromAssets() {
        // The CDN path is mapped to the bundled asset js/zepto.min.js, and the response's bytes
        // must match that asset exactly.
        val response = request("https://cdn.example.com/ajax/libs/zepto/1.2.0/zepto.min.js")!!
        assertEquals("text/javascript", response.mimeType)
        val asset = RuntimeEnvironment.getApplication().assets.open("js/zepto.min.js").readBytes()
        assertArrayEquals(asset, response.data.readBytes())
    }

    @Test
    fun cachedMakaFileIsServedFromTheCacheDir() {
        val url = "https://res.maka.im/app/main.css"
        // The cache dir may not exist yet, so it is created; the file name is the MD5 hex of the
        // full URL, which is how the lookup finds it.
        CacheResource.cacheDir.mkdirs()
        File(CacheResource.cacheDir, MD5Util.hexdigest(url)).writeText("body{color:red}")
        val response = request(url)!!
        assertEquals("text/css", response.mimeType)
        assertEquals("body{color:red}", response.data.reader().readText())
    }

    @Test
    fun bodyCutOffIsNotCached() {
        // The host answers 100 bytes' length but sends 10, then drops the connection (reached as
        // the http proxy, so that the app's own client is used unchanged).
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                // Request headers are read up to the blank line; orEmpty also ends the loop if the
                // stream closes first.
                while (input.readLine().orEmpty().isNotEmpty()) { }
                // The reply declares 100 bytes but sends 10, and leaving the use block closes the
                // socket, so the body ends short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nvar a = 1;".toByteArray())
            }
        }
        // These proxy properties send the plain http request to this socket; the finally block
        // clears them so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.localPort.toString())
        try {
            val url = "http://res.maka.im/app/cut.js"
            // A truncated body yields null and leaves no cache file under the URL's MD5 name.
            assertNull(request(url))
            assertFalse(File(CacheResource.cacheDir, MD5Util.hexdigest(url)).exists())
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            server.close()
        }
    }

    @Test
    fun otherUrlsPassThrough() {
        // A URL on neither the bundled list nor the cached host gets null, so the engine loads it
        // itself.
        assertNull(request("http://127.0.0.1/page/app.js"))
    }
}
