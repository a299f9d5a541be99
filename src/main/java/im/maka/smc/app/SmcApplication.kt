package im.maka.smc.app

import android.app.Application
import android.content.pm.ApplicationInfo
import com.tencent.bugly.Bugly
import im.maka.smc.utils.http.HttpApi
import im.maka.utils.log.Lg
import io.reactivex.plugins.RxJavaPlugins

/**
 * The app's Application: everything else reads the context from AppConfig, so it is set first.
 */
class SmcApplication : Application() {

    companion object {
        private const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID" //Bugly AppId
    }

    override fun onCreate() {
        super.onCreate()
        AppConfig.context = this
        // A request subscribed without an error consumer (the home tab config) logs its failure.
        RxJavaPlugins.setErrorHandler { Lg.e("SmcApplication", "undelivered error", it) }

        // HttpApi builds its client with the context's cache dir and cookie store.
        HttpApi.init(this)

        UmengUtil.init(this)
        UmengUtil.initShare(this)

        // Bugly logs verbosely only in debuggable builds.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        Bugly.init(this, BUGLY_APP_ID, debuggable)
    }
}
