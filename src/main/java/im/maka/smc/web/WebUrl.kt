/*
 * Builds app web URLs against a host that can be overridden and saved in preferences, falling back
 * to the fixed HOST. open resolves a path, appends query parameters and starts WebViewActivity
 * with the result.
 */
package im.maka.smc.web

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import im.maka.smc.app.AppConfig
import im.maka.smc.utils.PreferenceUtil

object WebUrl {
    val HOST = "web.example"
    val SCHEME = "http"

    fun getHost () : String? {
        val host = PreferenceUtil.getValue(AppConfig.context, "web_host", HOST)
        if (TextUtils.isEmpty(host)) {
            return HOST
        }
        return host
    }

    fun isProdHost(): Boolean {
        return getHost().equals(HOST)
    }

    fun resolveUrl(url: String) : String {
        val host = getHost()
        var resolved = url
        if (!resolved.startsWith("http://") && !resolved.startsWith("https://")) {
            resolved = SCHEME + "://" + host
            if (url.startsWith("/") || resolved.endsWith("/")) {
            } else {
                resolved += "/"
            }
            resolved += url
        }
        return resolved
    }

    fun saveHost(host: String) {
        PreferenceUtil.setValue(AppConfig.context, "web_host", host)
    }

    fun open(context: Context, url: String, params: Map<String, String>?) {
        val builder = Uri.parse(resolveUrl(url)).buildUpon()
        params?.let {
            for ((k, v) in it) {
                // Parameters with an empty key are skipped; Uri.Builder encodes the values.
                if (k != null && k.length > 0) {
                    builder.appendQueryParameter(k, v)
                }
            }
        }
        val finalUrl = builder.build().toString()
        WebViewActivity.open(context, finalUrl)
    }

    fun openMessage(context: Context, params: Map<String, String>?) {
        open(context, "/appweb/message", params)
    }
}
