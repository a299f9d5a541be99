/*
 * Shows centred toasts 200 dp wide from strings or string resources, optionally with an icon above
 * the text, all built on AppConfig.context. The plain builder showNormalMessage and the icon
 * builder showToastWithIcon share the text and time fields, so a message equal to the last one
 * shown within 2000 ms is dropped, whichever builder shows it. The String overload of show, the
 * String overload of showFailMessage and the Handler-based helpers move the work to the main
 * looper; the other entry points run on the caller's thread.
 */
package im.maka.smc.utils

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import im.maka.smc.R
import im.maka.smc.app.AppConfig
import im.maka.utils.log.Lg

import java.util.Date

object ToastUtil {

    private val TAG = "ToastUtil"
    /**
     * The last message shown and its time in milliseconds; both builders read and write these for
     * the duplicate check.
     */
    private var text = ""
    private var time: Long = 0

    fun toast(text: String?, duration: Int = Toast.LENGTH_SHORT): Toast? {
        if (TextUtils.isEmpty(text)) {
            return null
        }
        return showNormalMessage(text)
    }

    fun show(@StringRes id: Int, @DrawableRes iconRes: Int): Toast? {
        val string = AppConfig.context.getString(id)
        return show(string, iconRes)
    }

    fun show(s: String, @DrawableRes iconRes: Int): Toast? {
        // Off the main thread the toast is posted and null is returned, since it is built later;
        // on the main thread the built toast, or null, is returned.
        if (Thread.currentThread() !== Looper.getMainLooper().getThread()) {
            Handler(Looper.getMainLooper()).post { showToastWithIcon(s, iconRes) }
        } else {
            return showToastWithIcon(s, iconRes)
        }
        return null
    }

    private fun showToastWithIcon(s: String?, @DrawableRes iconRes: Int): Toast? {
        if (s == null) {
            return null
        }

        try {
            val curTime = Date().time
            // Example: "Saved" shown at t=1000, then asked again at t=2500, gives a gap of 1500 ms
            // and is skipped. Time is not updated on a skip, so a third call at t=3100 gives a gap
            // of 2100 ms and is shown. Any different text is shown at once.
            if (text == s && curTime - time < 2000) {
                return null
            }

            // These are stored before the toast is built, so if building throws, the same text is
            // still suppressed for 2000 ms.
            text = s
            time = curTime
            var toast = Toast(AppConfig.context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                toast = MakaToast(AppConfig.context, toast)
            }
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.setDuration(Toast.LENGTH_SHORT)

            // The layout root must be a TextView. The icon sits above the text, and an iconRes of
            // 0 shows no drawable.
            val view = View.inflate(AppConfig.context, R.layout.toast_view_new, null) as TextView
            //set icon
            view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0)

            val params = FrameLayout.LayoutParams(SystemUtil.dpToPx(200), FrameLayout.LayoutParams.WRAP_CONTENT)
            view.setLayoutParams(params)
            view.setText(s)
            toast.setView(view)
            toast.show()
            return toast
        } catch (t: Throwable) {
            t.printStackTrace()
            Lg.w(TAG, "showToastWithIcon, Toast error, message = " + t.message)
        }
        return null
    }

    /**
     * 显示普通提示
     * @param msg
     */
    fun showNormalMessage(msg: String?): Toast? {
        if (msg == null) {
            return null
        }

        try {
            val curTime = Date().time
            // Same check against the same fields as the icon builder, so a plain toast and an icon
            // toast with equal text also block each other.
            if (text == msg && curTime - time < 2000) {
                return null
            }

            text = msg
            time = curTime
            var toast = Toast(AppConfig.context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                toast = MakaToast(AppConfig.context, toast)
            }
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.setDuration(Toast.LENGTH_SHORT)

            val view = View.inflate(AppConfig.context, R.layout.toast_view, null) as TextView
            val params = FrameLayout.LayoutParams(SystemUtil.dpToPx(200), FrameLayout.LayoutParams.WRAP_CONTENT)
            view.setLayoutParams(params)
            view.setText(msg)
            toast.setView(view)
            toast.show()
            return toast
        } catch (t: Throwable) {
            t.printStackTrace()
            Lg.w(TAG, "showNormalMessage, Toast error, message = " + t.message)
        }
        return null
    }

    /**
     * 显示普通提示
     * @param @StringRes resId: 字符串资源ID
     */
    fun showNormalMessage( @StringRes resId:Int  ):Toast? {
        val msg = AppConfig.context.getResources().getString(resId)
        return showNormalMessage(msg)
    }

    /**
     * 显示成功
     * @param msg
     */
    fun showSuccess(msg    : String) {
        // Goes through show, so a call from a background thread is posted to the main thread.
        show(msg, R.drawable.ic_toast_success)
    }

    /**
     * 成功提示
     * @param @StringRes msgId
     */
    fun showSuccessMessage(@StringRes msgId:Int) {
        show(msgId, R.drawable.ic_toast_success)
    }


    /**
     * 显示失败信息
     * 非主线程时切到主线程显示toast
     * @param msg
     */
    fun showFailMessage(msg: String?) {
        if (msg == null) {
            return
        }
        if (Thread.currentThread() === Looper.getMainLooper().getThread()) {
            showNormalMessage(msg)
        } else {
            Handler(Looper.getMainLooper()).post { showNormalMessage(msg) }
        }
    }

    //显示失败信息
    fun showFailMessage(strId: Int) {
        // Unlike the String overload, this runs on the caller's thread without switching to the
        // main looper.
        showNormalMessage(strId)
    }
    /**
     * 显示失败信息
     * @param strId
     */
    fun showFailMessageHandler(strId: Int) = showNormalMessageHandler(strId)

    /**
     * 显示普通信息
     * 用于在handler中显示toast
     * @param strId
     */
    fun showNormalMessageHandler(strId: Int) {
        val msg = Message()
        msg.arg1 = strId
        // A new main-looper Handler is made on each call. The resource id travels in arg1, and
        // handleMessage resolves it through showNormalMessage(Int) on the main thread.
        val showHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                showNormalMessage(msg.arg1)
            }
        }
        showHandler.sendMessage(msg)
    }

    fun showDebugMessage(msg: String) {
    }
}
