/*
 * Shares a web link through the Umeng social SDK. The string overload turns a platform key into a
 * SHARE_MEDIA value and passes it to the SHARE_MEDIA overload. That overload builds a UMWeb card
 * with a title, description and thumbnail, then hands it to a ShareAction along with the caller's
 * listener.
 */
package im.maka.smc.share

import android.app.Activity
import android.text.TextUtils
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import im.maka.smc.R

object ShareUtil {

    /**
     * Several spellings map to one target, so "wechat", "wexin" and "wechat_friend" all give
     * WEIXIN.
     */
    val platforms = mapOf(
            Pair("wechat_friend", SHARE_MEDIA.WEIXIN),
            Pair("wechat", SHARE_MEDIA.WEIXIN),
            Pair("wexin", SHARE_MEDIA.WEIXIN),
            Pair("wechat_timeline", SHARE_MEDIA.WEIXIN_CIRCLE),
            Pair("weixin_timeline", SHARE_MEDIA.WEIXIN_CIRCLE),
            Pair("qq", SHARE_MEDIA.QQ)
    )

    fun shareUrl(activity: Activity, plat: String, url: String, title: String,
                 content: String, thumb: String, callback: UMShareListener) {
        // A key missing from the map falls back to WeChat instead of failing; for example "weibo"
        // shares to WEIXIN.
        shareUrl(activity, platforms[plat] ?: SHARE_MEDIA.WEIXIN, url, title,
                content, thumb, callback)
    }

    fun shareUrl(activity: Activity, platform: SHARE_MEDIA, url: String, title: String,
                 content: String, thumb: String, callback: UMShareListener) {
        val web = UMWeb(url).apply {
            setTitle(title)
            description = content
            // Fall back to the app icon when no thumbnail is given
            setThumb(if (TextUtils.isEmpty(thumb)) {
                UMImage(activity, R.mipmap.ic_launcher)
            } else {
                UMImage(activity, thumb)
            })
        }
        ShareAction(activity).withMedia(web).setPlatform(platform).setCallback(callback).share()
    }
}
