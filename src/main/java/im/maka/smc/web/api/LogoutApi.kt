/*
 * Handles a "logout" web call by clearing the local login and removing the app's WeChat
 * authorization through UMShareAPI. The callback is sent only when an id is given and carries an
 * empty JSON object. It goes out right away, without waiting for the authorization removal, whose
 * listener ignores every outcome.
 */
package im.maka.smc.web.api

import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import im.maka.smc.user.UserManager
import im.maka.webview.api.BaseWebViewApi

import org.json.JSONObject

private const val TAG = "LogoutApi"

class LogoutApi : BaseWebViewApi() {
    override fun getName() = "logout"

    override fun invoke(id: String?, data: JSONObject?): String? {
        UserManager.getInstance().logout()
        deleteUmAuth()
        id?.apply {
            invokeCallback(id, JSONObject())
        }
        return ""
    }

    private fun deleteUmAuth() {
        // Skipped silently when there is no host activity.
        val activity = jsInterface?.container?.activity ?: return
        val umShareAPI = UMShareAPI.get(activity) ?: return
        umShareAPI.deleteOauth(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {}

            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {}

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {}

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {}
        })
    }
}
