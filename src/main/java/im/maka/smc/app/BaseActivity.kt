package im.maka.smc.app

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import anthonycr.grant.PermissionsManager
import im.maka.smc.login.LoginActivity
import im.maka.smc.user.UserManager

/**
 * Base of the app's screens. onCreate builds the screen with onCreateView, then loads it with
 * initData. A screen whose needLogin is true also opens the login screen on top when nobody is
 * logged in; it is still built, so it is there once the login screen finishes.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UmengUtil.onActivityCreate(this)

        onCreateView()
        initData()

        // Opened last, so the login screen sits above anything onCreateView started.
        if (needLogin() && !UserManager.isLogin()) {
            LoginActivity.open(this)
        }
    }

    /**
     * Sets the content view and wires its views.
     */
    abstract fun onCreateView()

    /**
     * Runs after onCreateView.
     */
    abstract fun initData()

    /**
     * Whether the screen needs a logged-in user.
     */
    open fun needLogin(): Boolean {
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Requests made through PermissionsManager (e.g. SaveImageApi) get their answers here.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
    }
}
