/*
 * Serves a "copyText" web call that puts the "text" field of its data on the system clipboard,
 * returning an empty string after copying and the tip message when data is null.
 */
package im.maka.smc.web.api

import android.content.ClipboardManager
import android.content.Context

import im.maka.smc.app.AppConfig
import im.maka.webview.api.BaseWebViewApi

import org.json.JSONObject

class CopyTextApi : BaseWebViewApi() {

    override fun getName() = "copyText"

    override fun invoke(id: String?, data: JSONObject?): String {
        val tip = "没有传入文本"
        val clipboardService =
            AppConfig.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        data?.run {
            optString("text")?.apply {
                clipboardService.text = this
                return ""
            }
        }

        return tip
    }
}
