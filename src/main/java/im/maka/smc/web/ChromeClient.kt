/*
 * Shows JavaScript alert and confirm calls from the web view as native dialogs. Each handler
 * returns true to tell the web view the dialog is handled, or false when no web view is given, so
 * default handling runs instead.
 */
package im.maka.smc.web

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

private const val TAG = "ChromeClient"
open class ChromeClient : WebChromeClient() {

    override fun onJsAlert(webView: WebView?, url: String?, msg: String?, result: JsResult?): Boolean {
        if (webView == null) return false

        AlertDialog.Builder(webView.context)
                .setMessage(msg)
                .setOnCancelListener({
                    // Backing out of the alert is the only path here that completes result.
                    result?.cancel()
                })
                .show()
        return true
    }

    override fun onJsConfirm(webView: WebView?, url: String?, msg: String?, result: JsResult?): Boolean {
        if (webView == null) return false

        AlertDialog.Builder(webView.context)
                .setMessage(msg)
                .setPositiveButton("确定", { _, _ ->
                    result?.confirm()
                })
                .setNegativeButton("取消", { _, _ ->
                    result?.cancel()
                })
                .setOnCancelListener({
                    // Dismissing the dialog without pressing a button counts as a cancel, so the
                    // page's confirm() receives false.
                    result?.cancel()
                })
                .show()
        return true
    }
}
