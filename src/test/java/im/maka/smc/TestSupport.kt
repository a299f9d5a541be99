package im.maka.smc

import android.os.Looper
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.web.WebUrl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/** Starts the stub backend once and points the app at it through the `web_host` setting. */
object TestSupport {
    val backend: StubBackend by lazy { StubBackend().start() }

    fun pointAppAtBackend(): StubBackend {
        WebUrl.saveHost(backend.host())
        HttpApi.IP = WebUrl.resolveUrl("")
        HttpApi.init(RuntimeEnvironment.getApplication())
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
}
