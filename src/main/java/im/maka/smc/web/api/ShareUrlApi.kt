/*
 * Shares a URL to a social platform chosen by the web page through ShareUtil and reports the
 * outcome back to the page asynchronously. invoke reads platform, url, thumb, title and content,
 * and the share listener answers the same invoke id with success, cancel or error.
 */
package im.maka.smc.web.api

import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import im.maka.smc.share.ShareUtil
import im.maka.webview.api.BaseWebViewApi

import org.json.JSONObject

class ShareUrlApi : BaseWebViewApi() {
    override fun getName(): String {
        return "shareUrl"
    }

    override fun invoke(id: String?, data: JSONObject?): String? {
        if (data != null) {
            // platform falls back to weixin_friend when absent, but url has no default, so a
            // missing url is rejected before any share starts.
            val platform = data.optString("platform", "weixin_friend") ?: return "参数错误"
            val url = data.optString("url", null) ?: return "缺少参数url"
            val thumb = data.optString("thumb")
            val title = data.optString("title")
            val content = data.optString("content")

            jsInterface?.container?.activity?.let {
                ShareUtil.shareUrl(it, platform, url, title, content, thumb, object: UMShareListener {
                    override fun onResult(platform: SHARE_MEDIA?) {
                        val obj = JSONObject()
                        obj.put("result", "success")
                        invokeCallback(id, obj)
                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {
                        val obj = JSONObject()
                        obj.put("result", "cancel")
                        invokeCallback(id, obj)
                    }

                    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
                        val obj = JSONObject()
                        obj.put("result", "error")
                        invokeCallback(id, obj)
                    }

                    override fun onStart(platform: SHARE_MEDIA?) {
                    }

                })
            } ?: return "-1"
        } else {
            return "参数错误"
        }
        // Null means the share has started and its result will come through invokeCallback; "-1"
        // is returned instead when there is no activity.
        return null
    }
}
