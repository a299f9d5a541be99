package im.maka.smc

import android.os.Looper
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import im.maka.smc.reactnative.ReactConfig
import im.maka.smc.user.UserManager
import im.maka.smc.utils.LiveDataBus
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.web.WebUrl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/**
 * Starts the stub backend once and points the app at it through the `web_host` setting. The app's
 * singletons outlive Robolectric's Application of one test, so each test starts logged out, with
 * no sign-in account, a React Native host made with its own Application and a fresh event bus (a
 * value posted at the end of a test but never delivered would hold back a LiveData's next posts).
 */
object TestSupport {
    val backend: StubBackend by lazy { StubBackend().start() }

    fun pointAppAtBackend(): StubBackend {
        WebUrl.saveHost(backend.host())
        HttpApi.IP = WebUrl.resolveUrl("")
        HttpApi.init(RuntimeEnvironment.getApplication())
        (LiveDataBus::class.java.getDeclaredField("mBus").apply { isAccessible = true }
            .get(LiveDataBus.get()) as MutableMap<*, *>).clear()
        UserManager.getInstance().clearUser()
        UMShareAPI.setPlatformAccount(SHARE_MEDIA.WEIXIN, null)
        ReactConfig.getInstance().clear()
        val holder = Class.forName(ReactConfig::class.java.name + "\$InstanceHolder").getDeclaredField("instance")
        holder.isAccessible = true
        holder.set(null, ReactConfig::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        shadowOf(Looper.getMainLooper()).idle()
        return backend
    }

    /** Lets the app's background work (io threads) finish, then runs what it posted to the main thread. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [done] holds, for at most 20 s (the first request of a JVM can be slow). */
    fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) settle(50)
    }
}
