/*
 * Rewrites OkHttp cache behaviour based on connectivity. While offline, each request whose path is
 * not in the exclusion set is forced to the cache, and its response is marked to accept stale
 * entries. Otherwise responses get max-age 0, so they are stored but revalidated on every online
 * use. The exclusion set is filled once, at construction, with the current user's profile path.
 */
package im.maka.smc.utils.http.interceptor

import im.maka.smc.user.UserManager
import im.maka.smc.utils.http.NetworkUtils
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor : Interceptor {

    private val mNotCacheSet = HashSet<String>()

    init {
        mNotCacheSet.add("/api/v1/users/${UserManager.getInstance().userId}")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var uri = request.url().uri()
        // Only the URI path is compared, so query strings have no effect on exclusion.
        val isNotCache = mNotCacheSet.contains(uri.path)
        if (!NetworkUtils.isConnected() && !isNotCache) {
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build()
        }
        val response = chain.proceed(request)
        val builder: Response.Builder
        if (!NetworkUtils.isConnected() && !isNotCache) {
            //无网络时设置超时为4周
            val maxStale = 60 * 60 * 24 * 28
            builder = response.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, only-if-cached, max-stale=$maxStale")
        } else {
            val maxAge = 0 * 60
            builder = response.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=$maxAge")
        }
        return builder.build()
    }
}
