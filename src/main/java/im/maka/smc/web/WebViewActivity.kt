/*
 * Hosts one web page in a screen, loading the URL and optional title passed as intent extras and
 * linking page events to native UI. onCreateView inflates the layout and sets up the web view, its
 * clients, pull-to-refresh, title bar buttons and the no-network retry view. initData loads the
 * URL and relies on the web view that onCreateView has already set up. Page code reaches native
 * actions through onInterceptApi, which posts UI work onto a view so it runs on the main thread.
 * Load events feed overridable hooks (onLoadStart, onProgress, onPageLoaded, onPageError), and
 * refresh is turned back on at every page start.
 */
package im.maka.smc.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.umeng.socialize.UMShareAPI
import im.maka.smc.R
import im.maka.smc.app.BaseActivity
import im.maka.smc.web.api.WebApiInterceptor
import im.maka.webview.api.WebViewContainer
import kotlinx.android.synthetic.main.activity_web_view.*
import org.json.JSONObject

private const val TAG = "WebViewActivity"

/**
 * Query key checked in onPageLoaded; the key alone turns refresh off, because a bare
 * "?_disable_refresh" gives an empty string, not null.
 */
private const val PARAM_DISABLE_REFRESH = "_disable_refresh"

/**
 * WebView页面
 */
open class WebViewActivity : BaseActivity(), WebApiInterceptor, WebViewContainer.ActivityStarter {

    companion object {
        @JvmStatic
        fun open(context: Context, url: String, title: String? = null) {
            // The title extra is written only when it is non-null, so initData reads null and
            // leaves the existing title in place.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            if (title != null) {
                intent.putExtra("title", title)
            }

            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Returns true for the names handled here and false for any other name, so unknown calls go on
     * to other handlers. The UI work is posted to a view's queue and runs on the main thread after
     * this call returns.
     */
    override fun onInterceptApi(name: String, value: String?, data: JSONObject?): Boolean {
        return when (name) {
            "disableRefresh" -> {
                disableRefresh()
                true
            }
            "close" -> {
                // If the layout has no refreshLayout, the post is skipped and nothing closes, but
                // the call is still reported as handled.
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.post {
                    close()
                }
                true
            }
            "back" -> {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.post {
                    onBackPressed()
                }
                true
            }
            "configTitleBar" -> {
                findViewById<TitleBar>(R.id.titleBar)?.post {
                    val bar = findViewById<TitleBar>(R.id.titleBar)
                    // A call with a null payload leaves the bar unchanged but still returns true.
                    if (data != null) {
                        bar.config(data)
                    }
                }
                true
            }
            else -> false
        }
    }

    private fun disableRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.post {
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isEnabled = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the keyboard hidden at start and resizes the window so it does not cover page
        // inputs; set before super.onCreate so it is in place before the base class runs.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView() {

        setContentView(R.layout.activity_web_view)

        // Must come after setContentView, because initWebView reads the webView view from the
        // inflated layout.
        initWebView()

        val settings = webView.settings
        // setupUserAgent returns the default string unchanged unless a subclass overrides it.
        settings.setUserAgent(setupUserAgent(settings.userAgentString))

        //监听web postMessage
        webView.observeWebMessage(this)

        //监听web微服务调用
        webView.setWebApiInterceptor(this)
        webView.setActivityStarter(this)

        // The spinner is cleared at once; onPageStarted shows the progress bar for the reload
        // instead.
        refreshLayout.setOnRefreshListener {
            webView?.reload()
            refreshLayout.isRefreshing = false
        }

        titleBar?.let {
            // Sends each title bar button click to the page as a "btnClick" message carrying
            // {"name": tag}; a view without a tag sends nothing.
            it.btnClickListener = View.OnClickListener { view ->
                val name = view?.tag?.toString() ?: return@OnClickListener
                val jsonObject = JSONObject()
                jsonObject.put("name", name)
                webView?.sendMessage("btnClick", jsonObject)
            }
        }

        titleBar?.findViewById<ImageView>(R.id.btnBack)?.let { backView ->
            backView.setOnClickListener {
                onBackPressed()
            }
        }

        // 点击重新加载
        noNetWorkView.setOnClickListener {
            // Reloads, shows the spinner, then fades the error view out over 300 ms after a 300 ms
            // delay and sets it to GONE so it stops taking clicks.
            webView?.reload()
            refreshLayout.isRefreshing = true
            refreshLayout.isEnabled = true
            noNetWorkView?.animate()?.alpha(0f)?.setDuration(300)?.setStartDelay(300)?.withEndAction {
                noNetWorkView.visibility = View.GONE
            }?.start()
        }

    }

    override fun initData() {
        val url = intent.getStringExtra("url")
        // A missing or empty url extra loads nothing.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url, intent.getStringExtra("title"))
        }
    }

    private fun initWebView() {

        // Turns on remote debugging only for debuggable builds, and only from KitKat up, where the
        // API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Captured here because each callback's webView parameter hides the activity's view.
        val mWebView = webView
        mWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(webView: WebView?, url: String?) {
                Log.i(TAG, "onPageFinished:" + url)
                progressBar?.visibility = View.GONE
                refreshLayout?.isRefreshing = false
                mWebView?.visibility = View.VISIBLE
                // The UI is reset even for a null url, but onPageLoaded runs only for a real one.
                if (url == null) return
                // An exception from onPageLoaded, including a subclass override, is logged and
                // sent to crash reporting instead of ending the activity.
                try {
                    onPageLoaded(url)
                } catch (e: Exception) {
                    e.printStackTrace()
                    CrashReport.postCatchedException(RuntimeException(e.message))
                }

            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                // A null url skips everything, including the super call and onLoadStart.
                if (url == null) return
                Log.i(TAG, "onPageStarted:url=$url")
                super.onPageStarted(webView, url, favicon)
                progressBar?.visibility = View.VISIBLE
                //每次加载的时候設置成能刷新
                refreshLayout?.isEnabled = true
                onLoadStart(url)
            }

            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                progressBar?.visibility = View.GONE
                refreshLayout?.isRefreshing = false
                Log.e(TAG, "onReceivedError:${webView?.url},${error?.errorCode}, ${error?.description}")
                // Only an error on the main page URL swaps in the no-network view; a failed image
                // or script has a different URL, so the page stays visible.
                if (request?.url?.toString() == webView?.url) {
                    if (error != null) {
                        mWebView?.visibility = View.GONE
                        noNetWorkView?.visibility = View.VISIBLE
                        noNetWorkView?.animate()?.alpha(1f)?.setDuration(300)?.start()
                    } else {
                        mWebView?.visibility = View.VISIBLE
                        noNetWorkView?.visibility = View.GONE
                    }
                }
                // Called for every error, whether on the main page or on a subresource.
                onPageError(request)
            }
        }
        mWebView.webChromeClient = object : ChromeClient() {
            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                // Progress is passed on only while the web view has a URL.
                webView?.url?.let {
                    onProgress(it, newProgress)
                }
            }

            override fun onReceivedTitle(webView: WebView?, title: String?) {
                setTitle(title)
            }
        }
    }

    open fun setupUserAgent(ua: String?): String? = ua

    open fun onPageError(request: WebResourceRequest?) {

    }

    open fun onLoadStart(url: String) {

    }

    open fun onProgress(url: String, progress: Int) {
        Log.i(TAG, "onProgress:$progress, $url")
        progressBar?.progress = progress
    }

    open fun onPageLoaded(url: String) {
        // Runs after each finished load, so a page loaded with this key turns refresh off again
        // after onPageStarted turned it on.
        if (Uri.parse(url).getQueryParameter(PARAM_DISABLE_REFRESH) != null) {
            disableRefresh()
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // Pauses the web view before the activity pauses, the reverse of onResume, which resumes
        // it after super.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Child views are removed before the web view is destroyed.
        webView?.removeAllViews()
        webView?.destroy()
        super.onDestroy()
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        titleBar?.title = title
    }

    fun setTitleBarVisible(visible: Boolean) {
        if (visible) {
            titleBar?.visibility = View.VISIBLE
        } else {
            titleBar?.visibility = View.GONE
        }
    }

    open fun loadUrl(url: String, title: String? = null) {
        webView.loadUrl(url)
        if (title != null) {
            setTitle(title)
        }
    }

    private fun close() {
        finish()
    }

    override fun onBackPressed() {
        // If the web view does not report the back press as handled, or there is no web view, the
        // activity closes.
        val handled: Boolean = webView?.onBackPressed(Runnable { close() }) ?: false
        if (!handled) {
            close()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result goes to both the share SDK and the web view.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data)
        }
    }


}
