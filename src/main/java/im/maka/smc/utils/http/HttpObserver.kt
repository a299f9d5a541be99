/*
 * Adapts RxJava's Observer to four abstract hooks, forwarding each callback unchanged except
 * onError. onError first reacts to the failure type and then calls error exactly once. Toasts are
 * shown only on the main thread; off it, the same errors pass straight to error.
 */
package im.maka.smc.utils.http

import android.os.Looper
import android.util.Log
import com.google.gson.JsonSyntaxException
import im.maka.smc.app.AppConfig
import im.maka.smc.login.LoginActivity
import im.maka.smc.user.UserManager
import im.maka.smc.utils.ToastUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

abstract class HttpObserver<T> : Observer<T> {
    companion object {
        private const val TAG = "HttpObserver"
    }

    override fun onComplete() {
        completed()
    }

    override fun onSubscribe(d: Disposable) {
        subscribe(d)
    }

    override fun onNext(t: T) {
        next(t)
    }

    override fun onError(throwable: Throwable) {
        Log.d(TAG, "Http subscriber error", throwable)
        // Each matched case on the main thread returns right after calling error, so error is
        // never invoked twice.
        if (throwable is TimeoutException || throwable is SocketTimeoutException || throwable is ConnectException || throwable is NoRouteToHostException) {
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                ToastUtil.toast("网络异常")
                error(throwable)
                return
            }
        }
        if (throwable is JsonSyntaxException) {
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                ToastUtil.toast("数据解析异常")
                error(throwable)
                return
            }
        }
        if (throwable is ApiException) {
            val code = throwable.code
            val message = throwable.message
            // Codes 106 and 402 log the user out and open the login screen on any thread, before
            // the server's message is toasted.
            if (code == 106 || code == 402) {
                // 退出登录并打开登录页
                UserManager.getInstance().logout()
                LoginActivity.open(AppConfig.context)
            }
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                ToastUtil.toast(message)
            }
        }
        // Reached by every ApiException and by every error raised off the main thread.
        error(throwable)
    }

    abstract fun completed()

    abstract fun error(e: Throwable)

    abstract fun next(t: T);

    abstract fun subscribe(d: Disposable);
}
