package im.maka.smc.utils.http.cookie

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

private const val PREFS_NAME = "http_cookies"

/**
 * OkHttp's cookie store, one list per host. Persistent cookies are kept in the context's
 * SharedPreferences (key: host, value: the cookies in Set-Cookie form), so they outlive the
 * process; session cookies live in memory only.
 */
class CookieManager(context: Context) : CookieJar {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cookies = HashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host()
        val kept = load(host)
        val now = System.currentTimeMillis()
        for (cookie in cookies) {
            // A cookie replaces the one of the same name, domain and path; an expired one only
            // deletes it.
            kept.removeAll {
                it.name() == cookie.name() && it.domain() == cookie.domain() && it.path() == cookie.path()
            }
            if (cookie.expiresAt() > now) {
                kept.add(cookie)
            }
        }
        store(host, kept)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host()
        val kept = load(host)
        val now = System.currentTimeMillis()
        if (kept.removeAll { it.expiresAt() <= now }) {
            store(host, kept)
        }
        return kept.filter { it.matches(url) }
    }

    private fun load(host: String): MutableList<Cookie> {
        return cookies.getOrPut(host) {
            val url = HttpUrl.Builder().scheme("http").host(host).build()
            prefs.getStringSet(host, null).orEmpty()
                    .mapNotNull { Cookie.parse(url, it) }
                    .toMutableList()
        }
    }

    private fun store(host: String, kept: List<Cookie>) {
        val persistent = kept.filter { it.persistent() }.map { it.toString() }.toSet()
        if (persistent.isEmpty()) {
            prefs.edit().remove(host).apply()
        } else {
            prefs.edit().putStringSet(host, persistent).apply()
        }
    }
}
