/*
 * Entry web screen that covers the content with a loading overlay, hides the title bar and opens
 * /appweb/ on the configured host. A finished or failed load schedules removal of the overlay one
 * second later. Any new load that starts within that second cancels the removal, so redirects keep
 * the overlay up until the last page settles.
 */
package im.maka.smc.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import im.maka.smc.R

private const val TAG = "EntryActivity"
class EntryActivity : WebViewActivity() {

    var loadingView: View? = null
    /**
     * Fades the overlay out over 240 ms, then detaches it from the content frame.
     */
    val removeLoading = Runnable ({
        loadingView?.let { view ->
            view
                .animate()
                .alpha(0f)
                .setDuration(240)
                .withEndAction(Runnable {
                    this@EntryActivity.findViewById<FrameLayout>(R.id.content)?.let {
                        it.removeView(view)
                    }
                })
                .start()
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setupUserAgent(ua: String?) : String? {
        if (ua == null) return null
        // For example, "Mozilla/5.0" becomes "Mozilla/5.0/SMC_MAIN/"; a null agent stays null.
        return "$ua/SMC_MAIN/"
    }

    override fun onContentChanged() {
        super.onContentChanged()
        // Inflated with the content frame as parent for its layout params but not attached to it,
        // then added last so it sits above the page.
        loadingView = LayoutInflater.from(this)
                .inflate(R.layout.view_loading, findViewById<FrameLayout>(R.id.content), false)
        findViewById<FrameLayout>(R.id.content)!!.addView(loadingView)
        setTitleBarVisible(false)

        loadUrl(WebUrl.resolveUrl("/appweb/"), null)
    }

    override fun onPageLoaded(url: String) {
        super.onPageLoaded(url)
        findViewById<FrameLayout>(R.id.content).postDelayed(removeLoading, 1000)
    }

    override fun onLoadStart(url: String) {
        super.onLoadStart(url)
        findViewById<FrameLayout>(R.id.content)?.removeCallbacks(removeLoading)
    }

    override fun onPageError(webResourceRequest: WebResourceRequest?) {
        super.onPageError(webResourceRequest)
        findViewById<FrameLayout>(R.id.content).postDelayed(removeLoading, 1000)
    }
}
