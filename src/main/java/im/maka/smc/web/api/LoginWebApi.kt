/*
 * Lets a page start a WeChat login through LoginPresenter and receive the login result as a
 * callback. It acts as the presenter's ILoginView, turning progress, success and failure calls
 * into a progress dialog and a toast. The presenter and dialog are created in onRegister and the
 * presenter is detached in onUnregister, so invoke starts a login only between the two.
 */
package im.maka.smc.web.api

import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.os.Message

import com.umeng.socialize.bean.SHARE_MEDIA

import im.maka.smc.login.ILoginView
import im.maka.smc.login.LoginPresenter
import im.maka.smc.user.UserManager
import im.maka.smc.utils.ToastUtil
import im.maka.smc.utils.gson.GsonUtil
import im.maka.webview.api.BaseWebViewApi
import im.maka.webview.api.WebViewJSInterface

import org.json.JSONObject

private const val TAG = "LoginWebApi"

class LoginWebApi : BaseWebViewApi(), ILoginView {

    override fun getName() = "login"
    private var loginPresenter: LoginPresenter? = null
    override fun getActivity(): Activity? = jsInterface?.container?.activity
    private var progressDialog: ProgressDialog? = null

    override fun showLoginProgress() {
        progressDialog?.show()
    }

    override fun hideLoginProgress() {
        progressDialog?.dismiss()
    }

    override fun showLoginSuccess() {
        progressDialog?.dismiss()
    }

    override fun showLoginFailed(message: String) {
        ToastUtil.toast(message)
        progressDialog?.dismiss()
    }

    override fun onRegister(jsInterface: WebViewJSInterface?) {
        super.onRegister(jsInterface)
        loginPresenter = LoginPresenter(this)
        // Built after super.onRegister, since getActivity reads the activity through jsInterface.
        progressDialog = ProgressDialog(getActivity())
    }

    override fun onUnregister() {
        loginPresenter?.detachView()
        loginPresenter = null
        super.onUnregister()
    }

    override fun invoke(id: String?, data: JSONObject?): String? {
        // Without a host activity the call returns "-1" and no login starts.
        val activity = jsInterface?.container?.activity ?: return "-1"
        loginPresenter?.login(SHARE_MEDIA.WEIXIN)

        UserManager.getInstance().observeLogin(activity, Observer<Message> {
            // The message's obj is serialised with Gson and reparsed, so the callback gets a
            // JSONObject of whatever obj holds.
            val str = GsonUtil.getDefault().toJson(it?.obj)
            invokeCallback(id, JSONObject(str))
        })

        // The null return means the answer comes later through invokeCallback.
        return null;
    }
}
