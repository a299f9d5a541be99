/*
 * Serves scripts, styles and PNG or JPEG images for matching web requests from a disk cache,
 * downloading them on a miss. handle filters a URL by testMatch, host and getMimeType, then reads
 * the cached file or fetches it with the shared HTTP client; null means the request is not handled
 * here.
 */
package im.maka.smc.web.resource

import android.net.Uri

import com.tencent.smtt.export.external.interfaces.WebResourceResponse

import im.maka.smc.app.AppConfig
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.utils.secret.MD5Util
import im.maka.utils.file.IOUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Request

object CacheResource {

    val cacheDir = File(AppConfig.context.cacheDir,"web_res")

    val urlMathces = mutableListOf<Regex>(
            Regex(".*\\.maka\\..*"),
            Regex(".*cdn.*")
    )

    /**
     * True if any pattern matches the whole URL; Regex.matches needs a full match, hence the
     * leading and trailing .* in each pattern.
     */
    fun testMatch(url: String): Boolean {
        for (regex in urlMathces) {
            if (regex.matches(url)) {
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun handle(url: String?): WebResourceResponse? {
        if (url == null) {
            return null
        }

        if (!testMatch(url)) {
            return null
        }


        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val uri = Uri.parse(url)
        if (uri == null) {
            return null
        }

        val urlPath = uri.lastPathSegment
        if (urlPath == null) {
            return null
        }

        val host = uri.host
        if(null == host){
            return null
        }
        // The host must also contain maka.im, so a URL passing only the cdn pattern on another
        // host still returns null.
        val isMaka = host!!.contains("maka.im")!!
        if (! isMaka) {
            return null
        }

        val newUri = uri.buildUpon().build()
        val urlPathLower = urlPath.toLowerCase()
        // Chosen from the lowercased last path segment, which excludes any query string; for
        // example logo.PNG gives image/png.
        val mimeType = getMimeType(urlPathLower)
        if (mimeType == null) {
            return null
        }

        // Cached file is named by the MD5 of the full url, falling back to the last path segment
        val resFileName = MD5Util.hexdigest(url) ?:urlPath
        val f = File(cacheDir, resFileName)

        // A hit is served without any network call or freshness check.
        if(f.exists()){
            return WebResourceResponse(mimeType, "utf-8", f.inputStream())
        }

        val req  = Request.Builder().url(newUri.toString()).get().build()
        val  res = HttpApi.httpClient.newCall(req).execute()
        // The body is written to a temporary file that takes the cache name only once complete,
        // then served by reading the file back.
        if(res.isSuccessful){
            val temp = File(cacheDir, "$resFileName.tmp")
            IOUtils.writeStream(res.body()?.byteStream(),FileOutputStream(temp))
            temp.renameTo(f)
            return WebResourceResponse(mimeType, "utf-8", f.inputStream())

        }
        // On an unsuccessful status the response is closed and null returned; errors thrown by
        // execute propagate as IOException.
        res.close()
        return null

    }

    /**
     * Unknown extensions give null, which makes handle skip caching.
     */
    fun getMimeType(str: String): String? {
        val isJs = str.endsWith(".js")
        val isCss = str.endsWith(".css")
        val isPng = str.endsWith(".png")
        val isJpg = str.endsWith(".jpg")

        var mime : String? = null
        if (isJs) {
            mime = "text/javascript"
        } else if (isCss) {
            mime = "text/css"
        } else if (isPng) {
            mime = "image/png"
        } else if (isJpg) {
            mime = "image/jpeg"
        }
        return mime
    }

    fun  loadRule (){

    }

}
