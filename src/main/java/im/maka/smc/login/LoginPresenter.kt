/*
 * Runs third-party login. The login method needs a host Activity and, for WeChat, an installed
 * client; it then shows progress and asks the Umeng share SDK for the platform's user info through
 * authListener. On success, the listener builds a login form from the returned fields, and
 * loginApi posts it through UserApi. A successful reply stores and announces the user and reports
 * success to the view. Failures report through showLoginFailed, while a cancel only hides
 * progress. The view is nullable and is swapped through attachView and detachView, so each call on
 * it tolerates its absence.
 */
package im.maka.smc.login

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.mcxiaoke.packer.helper.PackerNg
import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import im.maka.smc.app.UmengUtil
import im.maka.smc.user.User
import im.maka.smc.user.UserApi
import im.maka.smc.user.UserManager
import im.maka.smc.utils.ToastUtil
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.utils.http.transformer.HttpTransformer
import im.maka.smc.utils.secret.DESUtil
import io.reactivex.functions.Consumer

class LoginPresenter(view: ILoginView?) {
    var view: ILoginView? = view

    var authListener = object : UMAuthListener {
        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: MutableMap<String, String>) {
            Log.i("LoginPresenter", "onComplete: data=$data")
            ToastUtil.toast("授权成功")
            // Missing fields become empty strings, so the form always carries every key.
            val unionId = data["unionid"] ?: ""
            val thumb = data["thumb"] ?: ""
            val nickname = data["nickname"] ?: ""

            val map = HashMap<String, String>()
            map["type"] = "app_third"
            map["username"] = unionId
            map["source"] = "wechat"
            // The secret is a digest, from DESUtil.encryptBySha, of a fixed prefix joined with
            // unionId.
            val secret = DESUtil.encryptBySha("YOUR_THIRD_LOGIN_SECRET" + unionId)
            map["secret"] = secret
            // An empty thumb is sent as a single space rather than an empty value.
            map["thumb"] = if (TextUtils.isEmpty(thumb)) " " else thumb
            map["nickname"] = nickname
            var market = PackerNg.getMarket(this@LoginPresenter.view?.getActivity())
            // An empty or null channel from PackerNg falls back to test.
            if (TextUtils.isEmpty(market)) {
                market = "test"
            }
            map["market"] = market
            map["from"] = "direct"
            loginApi(map)
        }

        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            ToastUtil.toast("授权取消", Toast.LENGTH_LONG)
            this@LoginPresenter.view?.hideLoginProgress()
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            Log.i("LoginPresenter", "onError", t)
            this@LoginPresenter.view?.showLoginFailed("微信登录授权失败")
        }

        override fun onStart(platform: SHARE_MEDIA) {}
    }

    fun login(platform: SHARE_MEDIA) {
        val activity = view?.getActivity() ?: return
        val isInstall = UMShareAPI.get(activity).isInstall(activity, platform)
        if (platform == SHARE_MEDIA.WEIXIN && !isInstall) {
            view?.showLoginFailed("没有安装微信")
            return
        }
        view?.showLoginProgress()
        val config = UMShareConfig()
        // Asks the SDK to authorize while fetching user info.
        config.isNeedAuthOnGetUserInfo(true)
        UMShareAPI.get(activity).setShareConfig(config)
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, authListener)
    }

    private fun loginApi(map: Map<String, String>) {
        HttpApi.get(UserApi::class.java).login(map)
            .map {
                UserManager.getInstance().saveUser(it.data)
                it
            }
            .compose(HttpTransformer())
            .subscribe(object : Consumer<User> {
                override fun accept(user: User?) {
                    if (user == null) {
                        view?.showLoginFailed("登录失败")
                        return
                    }
                    UserManager.getInstance().notifyLogined(user)
                    Bugly.setUserId(view?.getActivity(), user.id)
                    UmengUtil.addPushAlias()
                    view?.showLoginSuccess()
                }
            }, object : Consumer<Throwable> {
                override fun accept(e: Throwable?) {
                    Log.e("LoginPresenter", "loginApi.error", e)
                    CrashReport.postCatchedException(e)
                    view?.showLoginFailed("登录失败[1]")
                }
            })
    }


    /**
     * Drops the view reference, so callbacks that arrive later skip every view call.
     */
    fun detachView() {
        this.view = null
    }

    fun attachView(view: ILoginView?) {
        this.view = view
    }

}
