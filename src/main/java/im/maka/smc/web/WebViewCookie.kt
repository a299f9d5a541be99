/*
 * Keeps the web view cookie store in line with the logged-in user. initCookie writes the user id
 * and token through setCookie, which puts each pair on the base host from buildUrl and on two
 * fixed hosts. clearCookies wipes every cookie, and getCookies reads the ones for the base host.
 * Each write is saved by flush on Lollipop and later, or by CookieSyncManager.sync on older
 * versions. CookieSyncManager.createInstance is called before each cookie operation so that the
 * sync manager exists for that older path.
 */
package im.maka.smc.web

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import im.maka.smc.user.UserManager
import im.maka.smc.utils.http.HttpApi
import kotlin.jvm.JvmStatic

private const val TAG = "WebViewCookie"

object WebViewCookie {


    @JvmStatic
    fun buildUrl(path: String): String {
        // A path that starts with "http" (https included) is kept as is; any other path gets
        // HttpApi.IP in front, so buildUrl("") gives the base address.
        return if (path.startsWith("http")) path else HttpApi.IP + path
    }


    @JvmStatic
    fun initCookie(context: Context) {
        if (UserManager.isLogin()) {
            // A logged-in user with a null id or token gets no cookies at all.
            val userId: String = UserManager.getInstance().userId ?: return
            val token: String = UserManager.getInstance().token ?: return
            // The user id is stored under two cookie names.
            setCookie(context, "Makauid", userId)
            setCookie(context, "uid", userId)
            setCookie(context, "token", token)
        }

    }

    @JvmStatic
    fun clearCookies(context: Context) {
        CookieSyncManager.createInstance(context)
        val manager = CookieManager.getInstance()
        manager.removeAllCookie()
        manager.removeSessionCookie()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    @JvmStatic
    fun setCookie(context: Context, key: String, value: String?) {
        CookieSyncManager.createInstance(context)
        val url: String = buildUrl("")

        val manager = CookieManager.getInstance()
        manager.setCookie(url, key + "=" + value)
        manager.setCookie("maka.im", key + "=" + value)
        manager.setCookie("wapstore.maka.im", key + "=" + value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
        // Logs only the key, not the value.
        Log.i("WebViewHost", "setCookie:key=$key")
    }

    @JvmStatic
    fun setCookie(context: Context, url: String, key: String, value: String?) {
        CookieSyncManager.createInstance(context)

        val manager = CookieManager.getInstance()
        val parseUrl = Uri.parse(url)
        // Drops the query and fragment, so the cookie is scoped to the scheme, host and path of
        // the given URL.
        val targetUrl = parseUrl.scheme + "://" + parseUrl.host + parseUrl.path
        manager.setCookie(targetUrl, key + "=" + value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    @JvmStatic
    fun getCookies(context: Context): String? {
        CookieSyncManager.createInstance(context)
        val url: String = buildUrl("")
        val manager: CookieManager = CookieManager.getInstance()
        // Returns only the cookies stored for the base address, or whatever getCookie gives when
        // none exist.
        return manager.getCookie(url)
    }
}
