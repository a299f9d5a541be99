// Stand-in for Kotlin Android Extensions' synthetic views of layout activity_web_view (the compiler
// plugin is not usable from Maven). SDK 35 marks findViewById @Nullable, so the view goes through
// Class.cast, whose result is a platform type as the plugin's were (both `?.` and `.` compile).
package kotlinx.android.synthetic.main.activity_web_view

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ProgressBar
import im.maka.smc.R
import im.maka.smc.web.TitleBar
import im.maka.smc.web.X5WebView

private inline fun <reified T : View> Activity.view(id: Int) = T::class.java.cast(findViewById<View>(id))

val Activity.titleBar get() = view<TitleBar>(R.id.titleBar)

val Activity.refreshLayout get() = view<SwipeRefreshLayout>(R.id.refreshLayout)

val Activity.webView get() = view<X5WebView>(R.id.webView)

val Activity.progressBar get() = view<ProgressBar>(R.id.progressBar)

val Activity.noNetWorkView get() = view<View>(R.id.noNetWorkView)
