/*
 * Saves an image sent by the web page, as base64 text or as a URL, into the device gallery and
 * reports the outcome back to the page. invoke checks the input and makes sure the storage-write
 * permission is held, asking for it if needed. It then calls saveImage, which takes the loading
 * chain from loadBitmap, writes the bitmap through ImageUtils on an IO thread, and sends a JSON
 * result under the same invoke id on the main thread.
 */
package im.maka.smc.web.api

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

import anthonycr.grant.PermissionsManager
import anthonycr.grant.PermissionsResultAction

import com.bumptech.glide.Glide

import im.maka.smc.app.AppConfig
import im.maka.smc.utils.Base64Util
import im.maka.smc.utils.ImageUtils
import im.maka.webview.api.BaseWebViewApi

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.json.JSONObject

/**
 * 保存图片到相册
 */
class SaveImageApi : BaseWebViewApi() {
    override fun getName(): String {
        return "saveImage"
    }

    /**
     * Holds only the most recent save subscription, so that onUnregister can stop a pending save
     * from calling back.
     */
    private var disposable: Disposable? = null

    override fun invoke(id: String?, data: JSONObject?): String {
        val url = data?.optString("url", null)
        val base64 = data?.optString("base64", null)

        // Only an empty request is rejected here; when both fields are present, loadBitmap uses
        // base64 and ignores url.
        if (url == null && base64 == null) {
            return "缺少图片数据"
        }

        val activity = jsInterface?.container?.activity

        // Without the permission the save is deferred until the user answers the request, and a
        // denial is reported through the callback instead of the return value.
        if (!PermissionsManager.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), object: PermissionsResultAction() {
                override fun onGranted() {
                    saveImage(url, base64, id)
                }

                override fun onDenied(permission: String?) {
                    val obj = JSONObject()
                    obj.put("error", "保存失败：没有读写SD卡权限")
                    invokeCallback(id, obj)
                }
            })
        } else {
            saveImage(url, base64, id)
        }

        // An empty return means the real result will arrive later through invokeCallback with this
        // id.
        return ""
    }

    private fun saveImage(url:String?, base64: String?, id: String?) {
        val observable = loadBitmap(url, base64)
        if (observable != null) {
            observable.map {
                ImageUtils.saveImageToGallery(AppConfig.context, it)
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<File> {
                        override fun onSubscribe(d: Disposable) {
                            disposable = d
                        }

                        override fun onNext(file: File) {
                            val obj = JSONObject()
                            // A returned file that does not exist on disk is treated as a failed
                            // save.
                            if (file.exists()) {
                                obj.put("file", file.absolutePath)
                            } else {
                                obj.put("error", "保存失败")
                            }
                            invokeCallback(id, obj)
                        }

                        override fun onError(e: Throwable) {
                            val obj = JSONObject()
                            obj.put("error", "保存失败：${e.localizedMessage}")
                            invokeCallback(id, obj)
                        }

                        override fun onComplete() {
                        }

                    })
        }
    }

    override fun onUnregister() {
        super.onUnregister()
        disposable?.dispose()
    }

    companion object {
        /**
         * 装载图片
         */
        @JvmStatic
        fun loadBitmap(url: String?, base64: String?): Observable<Bitmap>? {
            return if (base64 != null) {
                Observable.just(base64).map {
                    // Strips any data-URI prefix, so "data:image/png;base64,AAAA" becomes "AAAA"
                    // before decoding.
                    val imageString = base64.replaceFirst(".*base64,".toRegex(), "")
                    Base64Util.base64ToBitmap(imageString)
                }
            } else if (url != null) {
                Observable.just(url).map {
                    // submit().get() blocks until the image is loaded, which is why this map must
                    // run on a background scheduler.
                    val drawable = Glide.with(AppConfig.context).load(it).submit().get()
                    if (drawable is BitmapDrawable) {
                        drawable.bitmap
                    } else {
                        // Drawables that are not bitmap-backed are drawn onto a new ARGB_8888
                        // bitmap of their intrinsic size.
                        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        drawable.setBounds(0, 0, canvas.width, canvas.height)
                        drawable.draw(canvas)
                        bitmap
                    }
                }
            } else {
                null
            }
        }
    }

}
