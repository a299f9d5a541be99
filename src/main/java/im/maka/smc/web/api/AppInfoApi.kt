package im.maka.smc.web.api

import android.content.Context

import im.maka.smc.app.AppConfig
import im.maka.smc.utils.SystemUtil
import im.maka.webview.api.BaseWebViewApi

import org.json.JSONObject

private const val TAG = "AppInfoApi"

/**
 * 应用信息: answers the page with the app's package, version, versionCode and market.
 */
class AppInfoApi(private val context: Context) : BaseWebViewApi() {

    override fun getName() = "appInfo"

    override fun invoke(id: String?, data: JSONObject?): String {
        val result = JSONObject()
        result.put("package", context.packageName)
        result.put("version", SystemUtil.getVersionName(context))
        result.put("versionCode", SystemUtil.getVersionCode(context))
        result.put("market", AppConfig.market)
        invokeCallback(id, result)

        // An empty return means the answer went through the callback.
        return ""
    }
}
