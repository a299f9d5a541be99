/*
 * Builds the sign-in screen: a tap on the WeChat button asks LoginPresenter to log in, and the
 * presenter reports back through the ILoginView methods below, which show or hide the progress
 * dialog and end in success or a failure message. The presenter is made in initData, which
 * BaseActivity runs after onCreateView has wired the button, so the listener reads it through a
 * null check.
 */
package im.maka.smc.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import im.maka.smc.R
import im.maka.smc.app.BaseActivity
import im.maka.smc.utils.ProgressDialog
import im.maka.smc.utils.ToastUtil

/**
 * Sign-in with WeChat through LoginPresenter. Finishes with RESULT_OK once the user is logged in.
 */
class LoginActivity : BaseActivity(), ILoginView {

    companion object {
        /**
         * A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
         */
        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var presenter: LoginPresenter? = null
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView() {
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.btnWechatLogin)?.setOnClickListener {
            presenter?.login(SHARE_MEDIA.WEIXIN)
        }
    }

    override fun initData() {
        presenter = LoginPresenter(this)
    }

    override fun showLoginProgress() {
        // One dialog is made on first use and reused afterwards, so repeated login attempts do not
        // stack dialogs.
        val dialog = progressDialog ?: ProgressDialog(this).also { progressDialog = it }
        dialog.show()
    }

    override fun hideLoginProgress() {
        progressDialog?.dismiss()
    }

    /**
     * The dialog is hidden before finish so it is not left showing over a closing screen.
     */
    override fun showLoginSuccess() {
        hideLoginProgress()
        ToastUtil.showSuccess("登录成功")
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showLoginFailed(msg: String) {
        hideLoginProgress()
        ToastUtil.showFailMessage(msg)
    }

    override fun getActivity(): Activity? {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The WeChat authorisation answers through the share SDK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The dialog is dismissed before super.onDestroy so its window is not left attached to a
     * destroyed activity.
     */
    override fun onDestroy() {
        presenter?.detachView()
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
