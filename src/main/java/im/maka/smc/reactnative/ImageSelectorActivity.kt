/*
 * Connects a React Native request to a native image picker and can also upload the picked files.
 * open() puts the picker config and an optional upload path into the intent, and onCreateView
 * reads them back and starts the picker with request code 1, which onActivityResult checks for.
 * With no upload path, the picked local paths go to JS right away in a selectImage event under
 * "files". With an upload path, uploadSelectedImage uploads the files on an IO thread and
 * sendUploadResult sends the outcome for each file under "result". Every branch of the result
 * handling ends in finish().
 */
package im.maka.smc.reactnative

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import im.maka.smc.app.BaseActivity
import im.maka.smc.utils.ProgressDialog
import im.maka.smc.utils.ToastUtil
import im.maka.smc.utils.oss.UploadParam
import im.maka.smc.utils.oss.UploadService
import im.maka.utils.log.Lg
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ImageSelectorActivity : BaseActivity() {

    companion object {
        fun open(context: Context, config: ISListConfig, uploadPath: String?) {
            val intent = Intent(context, ImageSelectorActivity::class.java)
            intent.putExtra(KEY_CONFIG, config)
            if (uploadPath != null) {
                intent.putExtra(KEY_UPLOAD_PATH, uploadPath)
            }
            // Callers such as the React module pass an application context, and Android will not
            // start an activity from a context that is not an Activity unless this flag is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var uploadPath: String? = null

    override fun onCreateView() {
        // A missing or wrongly typed extra makes the as? cast give null, so the activity closes
        // without sending any event.
        val config = intent.getSerializableExtra(KEY_CONFIG) as? ISListConfig
        if (config == null) {
            finish()
            return
        }

        uploadPath = intent.getStringExtra(KEY_UPLOAD_PATH)

        ISNav.getInstance().toListActivity(this, config, 1)
    }

    override fun initData() {

    }

    override fun needLogin(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancel, another request code or a null intent all end in finish() with no event, so JS
        // hears nothing back in those cases.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val pathList = data.getStringArrayListExtra("result")
            if (pathList == null) {
                finish()
                return
            }

            if (uploadPath != null) {
                uploadSelectedImage(pathList)
            } else {
                val result = Arguments.createMap()
                result.putArray("files", Arguments.fromArray(pathList.toTypedArray()))
                ReactConfig.getInstance().sendEvent(SELECT_IMAGE_EVENT, result)
                finish()
            }
        } else {
            finish()
        }
    }

    private fun uploadSelectedImage(pathList: List<String>) {
        val dialog = ProgressDialog(this)
        dialog.show()

        val disposable = Observable.just(pathList)
                .map {
                    // The files are uploaded one after another inside a single map, which blocks
                    // the IO thread. The first file keeps uploadPath as given, and each later one
                    // gets its index before the extension, for example image/a.jpg, then
                    // image/a-1.jpg, then image/a-2.jpg.
                    it.mapIndexed { index, file ->
                        val path = if (index == 0) uploadPath else uploadPath?.substringBeforeLast(".") + "-$index." + uploadPath?.substringAfterLast(".")
                        val uploadParam = UploadParam(path, file)
                        uploadParam.overwrite = true
                        // The flag returned for each file is stored and reported to JS, and only
                        // an exception reaches the error callback below.
                        uploadParam.success = UploadService.getInstance().uploadData(uploadParam, null)
                        uploadParam
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    sendUploadResult(it)
                }, {
                    Lg.e(TAG, "uploadSelectedImage", it)
                    ToastUtil.showFailMessage("图片上传失败")
                    dialog.dismiss()
                    finish()
                }, {
                    dialog.dismiss()
                })

        // Cancelling the progress dialog disposes the chain, so no result event is sent, and then
        // closes the activity.
        dialog.setOnCancelListener {
            disposable.dispose()
            finish()
        }
    }

    private fun sendUploadResult(params: List<UploadParam>) {
        val results = Arguments.createArray()
        params.forEach {
            val item = Arguments.createMap()
            item.putString("file", it.file)
            item.putString("url",UploadService.toHttpAbsolutePath(it.key))
            item.putBoolean("success", it.success)
            results.pushMap(item)
        }

        val fullResult = Arguments.createMap()
        fullResult.putArray("result", results)
        ReactConfig.getInstance().sendEvent(SELECT_IMAGE_EVENT, fullResult)

        finish()
    }
}
