/*
 * Creates QR code bitmaps by passing the text, pixel size and foreground and background colours to
 * EncodingHandler, and opens CaptureActivity to scan one; the scanned text comes back in the
 * result Intent's "result" string extra.
 */
package im.maka.smc.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.WriterException
import com.google.zxing.activity.CaptureActivity
import com.google.zxing.encoding.EncodingHandler

import kotlin.jvm.JvmStatic

object QrCodeUtil {

    @JvmStatic
    @Throws(WriterException::class)
    fun genQrCode(str: String, size: Int, fgColor: Int = Color.BLACK, bgColor: Int = Color.WHITE): Bitmap {
        return EncodingHandler.createQRCode(str, size, fgColor, bgColor)
    }

    @JvmStatic
    fun captureQrCode(context: Activity) {
      // Uses REQUEST_CODE, so the caller's onActivityResult should match that code before reading
      // the result.
      context.startActivityForResult(Intent(context, CaptureActivity::class.java), REQUEST_CODE)
    }

    /**
     * Builds the same scan Intent without starting it, leaving the start call and its request code
     * to the caller.
     */
    fun getCaptureIntent(context: Activity)=Intent(context, CaptureActivity::class.java)

    @JvmStatic
    fun getCaptureResult(data: Intent?)=data?.getStringExtra("result")
}
