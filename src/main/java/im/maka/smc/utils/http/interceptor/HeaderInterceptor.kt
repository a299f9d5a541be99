package im.maka.smc.utils.http.interceptor

import im.maka.smc.user.UserManager
import im.maka.smc.utils.http.model.Key
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the signed-in user's uid and token headers to every request; requests go out unchanged
 * while nobody is signed in.
 */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val manager = UserManager.getInstance()
        // Read once each, so a logout on another thread cannot leave a header half set.
        val uid = manager.userId
        val token = manager.token
        if (uid == null || token == null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder()
                .header(Key.KEY_UID, uid)
                .header(Key.KEY_TOKEN, token)
                .build())
    }
}
