/*
 * Feeds failures to an HttpObserver subclass and checks the toast shown for each kind: a socket
 * timeout, a reply that cannot be parsed, and an API error with a status code. Recorder keeps the
 * throwable passed to error, so tests can wait for it and check its type.
 */
package im.maka.smc.utils.http

import android.widget.TextView
import im.maka.smc.TestSupport
import im.maka.smc.home.HomeApi
import im.maka.smc.home.HomeTab
import im.maka.smc.user.User
import im.maka.smc.user.UserApi
import im.maka.smc.user.UserManager
import im.maka.smc.utils.http.transformer.HttpTransformer
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** HttpObserver turns network, parse and API errors into toasts. */
@RunWith(RobolectricTestRunner::class)
class HttpObserverTest {

    /**
     * Recorder overrides only the hooks, so the toast can only come from HttpObserver's own error
     * handling.
     */
    private class Recorder<T> : HttpObserver<T>() {
        var failure: Throwable? = null
        override fun completed() {}
        override fun error(e: Throwable) { failure = e }
        override fun next(t: T) {}
        override fun subscribe(d: Disposable) {}
    }

    /**
     * Prefers the plain toast text and falls back to a TextView set as the toast's view.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
            ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun settleUntilFailed(observer: Recorder<*>) = TestSupport.settleUntil { observer.failure != null }

    @Before
    fun setUp() {
        TestSupport.pointAppAtBackend()
    }

    @Test
    fun timeoutShowsNetworkError() {
        // What OkHttp hands on when a read times out.
        val observer = Recorder<User>()
        // Observable.error fails during subscribe, so the toast exists on the next line without
        // any waiting.
        Observable.error<User>(SocketTimeoutException("timeout")).subscribe(observer)
        assertEquals("网络异常", latestToast())
        assertTrue(observer.failure is SocketTimeoutException)
    }

    @Test
    fun badJsonShowsParseError() {
        // The tab list arrives as a string: the reply cannot be read as a HomeTab.
        TestSupport.backend.setTabConfig("""{"tabs":"not a list"}""")
        val observer = Recorder<HomeTab>()
        HttpApi.get(HomeApi::class.java).getHomeTabConfig().compose(HttpTransformer()).subscribe(observer)
        settleUntilFailed(observer)
        // The tab config is reset after the wait so that later tests get the normal reply.
        TestSupport.backend.setTabConfig(null)
        assertEquals("数据解析异常", latestToast())
    }

    @Test
    fun apiErrorShowsItsMessage() {
        // Logged out, the user path is empty: the backend has no such api.
        val observer = Recorder<User>()
        HttpApi.get(UserApi::class.java).getUserData().compose(HttpTransformer()).subscribe(observer)
        settleUntilFailed(observer)
        // Logged out, the uid in the path is empty, so the request reaches /api/v1/users/ and the
        // backend's 404 message becomes the toast and ApiException's code.
        assertEquals("no such api: GET /api/v1/users/", latestToast())
        assertEquals(404, (observer.failure as ApiException).code)
    }
}
