/*
 * Hosts an X5WebView in a fragment that loads the page from its "url" argument. The load happens
 * when the view is created or, with lazy loading on, once the fragment becomes visible to the
 * user. onViewCreated wires a WebViewClient and a ChromeClient whose callbacks show, advance and
 * hide the progress bar, and reveal the web view when a page finishes or fails. Back presses,
 * refresh, activity results and destruction are passed on to the web view found by id. setUrl and
 * setUserVisibleHint share the arguments bundle, so a URL set before the view exists is stored
 * there and loaded later.
 */
package im.maka.smc.web

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import im.maka.smc.R
import im.maka.smc.app.BaseFragment
import im.maka.webview.api.WebViewContainer

private const val TAG = "WebViewFragment"

class WebViewFragment : BaseFragment(), WebViewContainer.ActivityStarter {

    companion object {
        @JvmStatic
        fun newInstance(url: String, lazyLoad: Boolean): WebViewFragment {
            val fragment = WebViewFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            bundle.putBoolean("lazyLoad", lazyLoad)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mWebView = requireView().findViewById<X5WebView>(R.id.webView)
        // The fragment registers itself as starter here and as web message observer below, both
        // before any URL is loaded.
        mWebView.setActivityStarter(this)

        val webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, url: String?) {
                Log.i(TAG, "onPageFinished:$url")
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE

                // The progress bar is hidden even for a null URL; only revealing the web view
                // depends on having one.
                if (url == null) return

                try {
                    mWebView?.visibility = View.VISIBLE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                Log.i(TAG, "onPageStarted:url=$url")
                super.onPageStarted(webView, url, favicon)
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.VISIBLE
            }

            override fun onReceivedError(webView: WebView?, webResourceRequest: WebResourceRequest?, webResourceError: WebResourceError?) {
                super.onReceivedError(webView, webResourceRequest, webResourceError)
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE

                Log.e(TAG, "onReceivedError:${webView?.url},${webResourceError?.errorCode}, ${webResourceError?.description}")

                // The web view is made visible on error as well, then onPageError, which is empty
                // here, is called.
                mWebView?.visibility = View.VISIBLE
                onPageError(webResourceRequest)
            }
        }

        mWebView.setWebViewClient(webViewClient)
        mWebView.setWebChromeClient(object : ChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress is reported only once the view has a URL; with none, the bar is not
                // updated.
                view?.url?.apply {
                    onProgress(this, newProgress)
                }
            }
        })

        mWebView.observeWebMessage(this)

        // With no arguments bundle at all lazyLoad is true; with a bundle but no key it is false.
        val lazyLoad = arguments?.getBoolean("lazyLoad", false) ?: true
        // A lazy fragment that is not yet visible stops here, leaving the URL in arguments for
        // setUserVisibleHint to load.
        if (lazyLoad && !userVisibleHint) return

        val url = arguments?.getString("url") ?: return

        mWebView.loadUrl(WebUrl.resolveUrl(url))
    }

    fun onProgress(url: String, progress: Int) {
        Log.i(TAG, "onProgress:$progress, $url")
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.progress = progress
    }

    override fun onDestroyView() {
        // requireView throws once the view is gone, so the web view is torn down before
        // super.onDestroyView.
        requireView().findViewById<X5WebView>(R.id.webView).destroy()
        requireView().findViewById<X5WebView>(R.id.webView).removeAllViews()
        super.onDestroyView()
    }

    override fun onBasePressed(originBack: Runnable): Boolean {
        // The web view decides whether it consumed the press and gets originBack for the default
        // path; the result is false if no web view is found.
        return requireView().findViewById<X5WebView>(R.id.webView)?.onBackPressed(originBack)
            ?: false
    }

    override fun refresh() {
        super.refresh()
        requireView().findViewById<X5WebView>(R.id.webView)?.reload()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            // May run before the view exists, so lookups are null-safe; a view still pending loads
            // the stored URL. This runs before super, so userVisibleHint still holds the previous
            // value.
            if (view?.findViewById<X5WebView>(R.id.webView)?.status == WebViewContainer.STATUS_PENDING) {
                val url = arguments?.getString("url") ?: return
                setUrl(url)
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        requireView().findViewById<X5WebView>(R.id.webView)
            ?.onActivityResult(requestCode, resultCode, data)
    }

    fun setUrl(url: String) {
        val webView = view?.findViewById<X5WebView>(R.id.webView)
        // Before the view exists the URL is kept in arguments, creating the bundle if needed, so
        // the next onViewCreated or visibility change loads it.
        if (webView == null) {
            //还未初始化
            if (arguments == null) {
                arguments = Bundle()
            }
            arguments?.putString("url", url)
        } else {
            webView.loadUrl(WebUrl.resolveUrl(url))
        }
    }

    /**
     * 页面加载错误
     */
    fun onPageError(webResourceRequest: WebResourceRequest?) {}
}
