/*
 * Builds the app's single shared OkHttp client and the Retrofit instance on top of it, then hands
 * out Retrofit service proxies and raw OkHttp calls. init must run before get or sendData, because
 * httpClient and retrofit are lateinit and throw if read while unset. init builds the client first
 * because the Retrofit builder takes it. Retrofit services and sendData calls share the same
 * interceptors, cookie jar and disk cache.
 */
package im.maka.smc.utils.http

import android.content.Context
import android.net.Uri
import im.maka.smc.app.AppConfig
import im.maka.smc.utils.gson.GsonUtil
import im.maka.smc.utils.http.converter.HttpGsonConverterFactory
import im.maka.smc.utils.http.cookie.CookieManager
import im.maka.smc.utils.http.interceptor.CacheInterceptor
import im.maka.smc.utils.http.interceptor.HeaderInterceptor
import im.maka.smc.utils.http.interceptor.StatusCodeInterceptor
import im.maka.smc.web.WebUrl
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object HttpApi {
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes of disk cache.
     */
    private const val MAX_CACHE_SIZE = 20 * 1024 * 1024L
    /**
     * In seconds, used alike for the connect, read and write timeouts.
     */
    private const val DEFAULT_TIME_OUT = 60L

    lateinit var httpClient: OkHttpClient
        private set

    lateinit var retrofit: Retrofit
        private set
    private val apiMap = mutableMapOf<String, Any>()

    /**
     * Read only when provideHttpUrl runs, so a change made after init does not reach the existing
     * retrofit.
     */
    var IP = WebUrl.resolveUrl("");

    fun init(context: Context) {
        httpClient = createOkHttpClient(context)
        retrofit = provideHttpUrl(httpClient)
    }


    private fun createOkHttpClient(context: Context): OkHttpClient {
        // The cache folder comes from AppConfig.context, not from the context argument, which only
        // feeds the cookie jar.
        val cacheFile = File(AppConfig.context.cacheDir, "http")
        val cache = Cache(cacheFile, MAX_CACHE_SIZE)
        val builder = OkHttpClient.Builder()
        // Application interceptors run in the order added (header, status code, cache) before
        // OkHttp's cache. The network interceptor runs after the cache, only for requests that
        // reach the network.
        builder.connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS).readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(HeaderInterceptor())
                .addInterceptor(StatusCodeInterceptor())
                .addNetworkInterceptor(CacheInterceptor())
                .addInterceptor(CacheInterceptor())
                .cache(cache)

        builder.cookieJar(CookieManager(context))

        return builder.build()
    }

    fun provideHttpUrl(client: OkHttpClient): Retrofit {
        val gson = GsonUtil.createGson()
        return Retrofit.Builder()
                .client(client)
                .baseUrl(IP)
                .addConverterFactory(HttpGsonConverterFactory.create(gson))//支持gson自定义gsonconverter
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    @JvmStatic
    operator fun <T> get(api: Class<T>): T {
        // Looks up by the interface's fully qualified name; on a miss it builds a proxy with
        // retrofit.create, and the unchecked cast relies on the key matching the class.
        var result = apiMap[api.name]
        if (result == null) {
            result = retrofit.create(api)
        }
        return result as T
    }

    fun sendData(
        url: String,
        method: String,
        param: HashMap<String, String>? = null
    ): Call {
        val url = WebUrl.resolveUrl(url)
        var build: Request.Builder
        var body: RequestBody? = null
        var result: Call
        if (param != null) {
            // OkHttp rejects a body on GET and HEAD, so those send the params in the query string;
            // other methods send them as a form-url-encoded body.
            if (method != "GET" && method != "HEAD") {
                var builder = FormBody.Builder()
                for (item in param.entries) {
                    builder.add(item.key, item.value)
                }
                body = builder.build()
                build = Request.Builder().method(method, body).url(url)

                result = httpClient.newCall(build.build())
            } else {
                //需要把参数放到url 后面
                var uri = Uri.parse(url).buildUpon();
                // For example, param {"id" to "7"} turns the resolved URL into one ending in
                // ?id=7, with keys and values percent-encoded by Uri.
                for (item in param.entries) {
                    uri.appendQueryParameter(item.key, item.value);
                }
                build = Request.Builder().method(method, null).url(uri.toString())
                result = httpClient.newCall(build.build())
            }
        } else {
            build = Request.Builder().method(method, null).url(url)
            result = httpClient.newCall(build.build())
        }
        return result
    }
}
