/*
 * Opens a QR code capture screen for the web page and sends the decoded text back. invoke stores
 * the caller's id and starts the capture activity under REQUEST_CODE. onActivityResult later
 * matches that code and answers the stored id with either data or an error.
 */
package im.maka.smc.web.api

import android.app.Activity
import android.content.Intent

import im.maka.smc.utils.QrCodeUtil
import im.maka.webview.api.BaseWebViewApi

import org.json.JSONObject

private const val REQUEST_CODE = 9988

/**
 * 扫一扫
 */
class ScanQrCodeApi : BaseWebViewApi() {

    /**
     * Kept across the activity round trip; each new call overwrites it, so only the latest caller
     * gets the result.
     */
    private var invokeId: String = ""

    override fun getName(): String {
        return "scanQrCode"
    }

    override fun invoke(id: String?, data: JSONObject?): String {
        return if (id != null) {
            invokeId = id
            val activity = jsInterface?.container?.activity ?: return "error"
            val intent = QrCodeUtil.getCaptureIntent(activity)
            jsInterface?.container?.activityStarter?.startActivityForResult(intent, REQUEST_CODE)
            ""
        } else {
            "need id"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored here.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = QrCodeUtil.getCaptureResult(data)
                if (result != null) {
                    val obj = JSONObject()
                    obj.put("data", result)

                    invokeCallback(invokeId, obj)
                } else {
                    val obj = JSONObject()
                    obj.put("error", "no result")

                    invokeCallback(invokeId, obj)
                }
            } else {
                val obj = JSONObject()
                obj.put("error", "canceled")

                invokeCallback(invokeId, obj)
            }
        }
    }

}
