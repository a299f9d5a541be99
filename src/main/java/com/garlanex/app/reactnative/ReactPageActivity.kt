/*
 * Hosts one React Native page inside an activity, picking the bundle and module from intent extras
 * or from the launch URI. It mounts a ReactRootView into the layout and forwards lifecycle, back,
 * menu-key, new-intent and activity-result events to the shared ReactInstanceManager from
 * ReactConfig. WebMessage posts on LiveDataBus are relayed to JS as a "native_web_message" event
 * while this activity observes them. On the "SMC" main page, leaving requires a second back press
 * within one second. If no bundle or module can be found, the activity finishes before any React
 * setup, and onResume then finishes it again because the manager is still null.
 */
package com.garlanex.app.reactnative

import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.widget.FrameLayout

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Callback
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import im.maka.smc.R
import im.maka.smc.reactnative.ReactConfig
import im.maka.smc.utils.LiveDataBus
import im.maka.smc.utils.ToastUtil
import im.maka.webview.api.WebMessage

import com.facebook.react.bridge.WritableNativeMap

private const val TAG = "ReactPageActivity"

/**
 * Extra keys read in onCreate; open() writes only the module key, so the bundle then falls back to
 * "<module>.bundle.js".
 */
private const val KEY_MODULE_NAME = "module"
private const val KEY_BUNDLE_NAME = "bundle"

/**
 * 原生页面
 */
class ReactPageActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    /**
     * Listener handed over by React Native in requestPermissions and called from
     * onRequestPermissionsResult.
     */
    private var permissionListener: PermissionListener? = null
    private var mPermissionsCallback:Callback? = null

    /**
     * Below API 23 the request is dropped entirely: the listener is not stored and no system
     * dialog is shown.
     */
    override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionListener = listener
            requestPermissions(permissions, requestCode)
        }
    }

    private var isMainPage: Boolean = false

    /**
     * Time of the previous back press on the main page in milliseconds; it is 0 until the first
     * press, so the first press always shows the toast.
     */
    private var backTime: Long = 0
    /**
     * React Native calls this when JS leaves back unhandled. For presses at t and t+800 ms, the
     * first shows the toast and the second exits. A second press at t+1500 ms would only show the
     * toast again and restart the one-second window.
     */
    override fun invokeDefaultOnBackPressed() {
        if (!isMainPage) {
            super.onBackPressed()
            return
        }
        val now: Long = System.currentTimeMillis()
        val lastBackTime = backTime
        backTime = now
        if (now - lastBackTime > 1000) {
            ToastUtil.showNormalMessage("再按一次返回键退出")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * RN加载的View
     */
    private var reactRootView: ReactRootView? = null
    /**
     * Stays null when onCreate finished early, which is why every forwarding method checks it
     * first.
     */
    private var reactInstanceManager: ReactInstanceManager? = null

    /**
     * 加载对话框
     */
    private var progressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        // "SMC" is both the default module and the one that marks the main page for the
        // double-back rule.
        var moduleName = intent.getStringExtra(KEY_MODULE_NAME) ?: "SMC"
        isMainPage = "SMC" == moduleName
        var bundleName: String? = intent.getStringExtra(KEY_BUNDLE_NAME) ?: "$moduleName.bundle.js"
        val data = intent.data
        var query: String? = intent.getStringExtra("query")
        // For a URI, the last path segment is the module and the one before it is the bundle. A
        // path /a/home/list gives bundle "home" and module "list". With fewer than two segments
        // the page finishes. The URI query replaces the "query" extra.
        if (data != null) {
            moduleName = data.lastPathSegment
            val segments = data.pathSegments
            bundleName = segments.getOrNull(segments.size - 2)
            query = data.query
        }
        if (bundleName.isNullOrEmpty() || moduleName.isNullOrEmpty()) finish()
        else {
            setContentView(R.layout.activity_react_page)
            reactInstanceManager = ReactConfig.getInstance().getReactInstanceManager()
            reactRootView = ReactRootView(this)
            findViewById<FrameLayout>(R.id.content).addView(reactRootView)
            val launchProps = Bundle()
            launchProps.putString("query", query)
            // The chosen query string reaches the page as the "query" launch prop; the completion
            // callback does nothing.
            ReactConfig.getInstance().loadPage(reactRootView, bundleName, moduleName, launchProps) { }
            // The observer is bound to this activity as lifecycle owner, so it stops with the
            // activity, and null messages are ignored.
            LiveDataBus.get().with(WebMessage::class.java).observe(this, Observer { webMessage ->
                if (webMessage != null) {
                    val params = WritableNativeMap()
                    params.putString("data", webMessage.data)
                    ReactConfig.getInstance().sendEvent("native_web_message", params)
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Any Throwable from onHostPause is swallowed, so pausing never crashes the activity.
        try {
            if (reactInstanceManager != null) {
                reactInstanceManager!!.onHostPause(this)
            }
        }catch (e: Throwable) {

        }
    }

    override fun onResume() {
        super.onResume()
        if (reactInstanceManager != null) {
            reactInstanceManager!!.onHostResume(this, this)
        }else finish()
    }

    override fun onDestroy() {
        // The React app is unmounted before super.onDestroy, and the host is destroyed after it.
        if (reactRootView != null) {
            reactRootView!!.unmountReactApplication()
        }
        super.onDestroy()
        if (reactInstanceManager != null) {
            reactInstanceManager!!.onHostDestroy(this)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (reactInstanceManager != null) {
            reactInstanceManager!!.onNewIntent(intent)
        }
    }

    /**
     * Back goes to React first; if JS does not handle it, React calls invokeDefaultOnBackPressed.
     */
    override fun onBackPressed() {
        if (reactInstanceManager != null) {
            reactInstanceManager!!.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The menu key opens the React developer options dialog and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager!!.showDevOptionsDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The listener is called directly with the result; the Callback built below calls it again
        // on invoke and clears it once it returns true.
        permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionsCallback = object : Callback {
            override fun invoke(vararg args: Any) {
                if (permissionListener != null) {
                    if (permissionListener!!.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                        permissionListener = null
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (reactInstanceManager != null) {
            reactInstanceManager!!.onActivityResult(this, requestCode, resultCode, data)
        }
    }

    companion object {
        @JvmStatic
        fun open(context: Context, moduleName: String, params: Bundle? = null) {
            val intent = Intent(context, ReactPageActivity::class.java)
            intent.putExtra(KEY_MODULE_NAME, moduleName)
            if (null != params) intent.putExtra("params", params)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, ReactPageActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun finish(context: Activity) {
            context.finish()
        }
    }

}
