/*
 * Serves a "createQrCode" web call that draws a QR code for the given url and hands it back as a
 * Base64 string. Options fall back to defaults: size 300, a white background, and a black
 * foreground or background whenever colour parsing fails. Drawing and encoding run on the
 * computation scheduler, and the result or error reaches the callback on the main thread after
 * invoke has already returned an empty string.
 */
package im.maka.smc.web.api

import android.graphics.Bitmap
import android.graphics.Color

import com.tencent.mm.opensdk.utils.Log

import im.maka.smc.utils.Base64Util
import im.maka.smc.utils.QrCodeUtil
import im.maka.webview.api.BaseWebViewApi

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

private const val TAG = "QrCodeWebApi"

/**
 * 生成二维码
 */
class QrCodeWebApi : BaseWebViewApi() {

    override fun getName() = "createQrCode"

    override fun invoke(id: String?, data: JSONObject?): String {
        // A missing key gives an empty string from optString, so the message is returned only when
        // data is null.
        val url = data?.optString("url") ?: return "需要参数url"
        val size = data.optInt("size", 300)
        val bgColor = try {
            Color.parseColor(data.optString("bgColor", "#FFFFFF"))
        } catch (e: Exception) {
            Color.WHITE
        }

        val fgColor = try {
            // "blank" is not a colour parseColor accepts, so an absent fgColor ends in the catch
            // and yields black.
            Color.parseColor(data.optString("fgColor", "blank"))
        } catch (e: Exception) {
            Color.BLACK
        }

        //生成二维码
        Observable.create<Bitmap> {
            val bitmap = QrCodeUtil.genQrCode(url, size, fgColor, bgColor)
            it.onNext(bitmap)
        }
                .map { Base64Util.bitmapToBase64(it, 80) ?: throw RuntimeException(" field to transform base64") }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val result = JSONObject()
                    result.put("data", it)
                    invokeCallback(id, result)
                    Log.i(TAG, "base64Image:$it")
                }, {
                    // Any failure in drawing or encoding, including a null Base64 result, arrives
                    // here and is sent as an "error" field instead of "data".
                    val result = JSONObject()
                    result.put("error", it.localizedMessage)
                    invokeCallback(id, result)
                })

        return ""
    }

}
