/*
 * Exposes an ImageSelector module to JavaScript. Its show() call turns a JS options map into a
 * picker config and opens ImageSelectorActivity. Options are read with the lenient opt* helpers,
 * so a missing key or a failed read falls back to a default.
 */
package im.maka.smc.reactnative

import android.content.Context
import android.graphics.Color
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.yuyh.library.imgsel.config.ISListConfig
import im.maka.smc.R
import kotlin.jvm.JvmStatic

@ReactModule(name = "ImageSelector")
class ImageSelectorModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        @JvmStatic
        fun showSelector(context: Context, config: ReadableMap) {
            // When uploadPath is absent, a path such as image/<current millis>.jpg is used
            // instead, so a path is passed even when JS supplies none and the activity takes its
            // upload branch.
            val uploadFile = config.optString("uploadPath", "image/${System.currentTimeMillis()}.jpg")
            val maxNum = config.optInt("maxNum", 0)

            val builder = ISListConfig.Builder()
                    .multiSelect(maxNum > 1)            //多选、单选
                    .maxNum(maxNum)                            //配置多选时 的多选数量
                    .statusBarColor(Color.parseColor("#1B8FF5"))   //状态栏颜色
                    .title("选择图片")                             //标题
                    .titleColor(Color.WHITE)                   //标题文字颜色
                    .titleBgColor(Color.parseColor("#1B8FF5"))     //标题栏背景色
                    .needCrop(config.optBoolean("crop", false))//需要裁剪    默认不裁剪
                    .cropSize(config.optInt("aspectX", 1), config.optInt("aspectY", 1), config.optInt("outputX", 400), config.optInt("outputY", 400))
                    .needCamera(config.optBoolean("camera", false))               //第一个是否显示相机
                    .backResId(R.mipmap.nav_backwhite)
                    .btnTextColor(Color.WHITE)
                    .rememberSelected(false)
            ImageSelectorActivity.open(context, builder.build(), uploadFile)
        }
    }

    @ReactMethod
    fun show(config: ReadableMap) {
        showSelector(reactApplicationContext, config)
    }

    override fun getName(): String {
        return MODULE_NAME
    }
}
