package im.maka.smc.utils.http.interceptor

import im.maka.smc.utils.http.ApiException
import im.maka.smc.utils.http.model.Key
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * At most this much of a failed reply's body is read for its envelope.
 */
private const val MAX_ERROR_BODY = 64 * 1024L

/**
 * Turns a reply whose HTTP status is not 2xx into ApiException: with the code and message of the
 * app's envelope when the body is one, else with the HTTP status code and reason.
 */
class StatusCodeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) {
            return response
        }
        var code = response.code()
        var message: String? = response.message()
        try {
            val obj = JSONObject(response.peekBody(MAX_ERROR_BODY).string())
            if (obj.has(Key.KEY_CODE)) {
                code = obj.optInt(Key.KEY_CODE, code)
                message = obj.optString(Key.KEY_MESSAGE, message)
            }
        } catch (e: Exception) {
            // Not an envelope: the HTTP status stands.
        }
        response.close()
        throw ApiException(code, message)
    }
}
