/*
 * Holds RnKit, the helpers shared by the React Native tests, plus tests of how ReactPageActivity
 * builds its launch props and handles back presses. A page is started through an Intent as the app
 * does, and launched() then reads the last runApplication call the catalyst recorded. The first
 * argument of that call is the module name and the second holds initialProps. Module and query
 * come from the `module` and `query` extras, or from the Intent's data URI when no module extra is
 * given.
 */
package im.maka.smc.reactnative

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReadableMap
import com.garlanex.app.reactnative.ReactPageActivity
import im.maka.smc.TestSupport
import im.maka.smc.user.User
import im.maka.smc.user.UserManager
import im.maka.smc.utils.http.HttpApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import im.maka.smc.reactnative.RnKit.testUser
import im.maka.smc.reactnative.RnKit.startReactPage
import im.maka.smc.reactnative.RnKit.reactIntent
import im.maka.smc.reactnative.RnKit.emitted
import im.maka.smc.reactnative.RnKit.launched
import im.maka.smc.reactnative.RnKit.latestToastText

/** Shared by the React Native tests (ReactPage/ReactDebug/AppInfoModule/ReactHost). */
internal object RnKit {
    /**
     * Only uid, nickname and token are set; the props test expects them back as uid, token and a
     * user JSON with the nickname.
     */
    fun testUser() = User("u42", "Tester", null, "tok42", null, null, null, null, null, null, null, null, null)

    /** Starts a ReactPageActivity as the app does (an Intent to it), through resume. */
    fun startReactPage(intent: Intent = reactIntent("Home")): ActivityController<ReactPageActivity> =
        Robolectric.buildActivity(ReactPageActivity::class.java, intent).setup()

    /**
     * A null module leaves the extra out entirely, so the activity takes the module from the data
     * URI instead.
     */
    fun reactIntent(module: String?): Intent =
        Intent(RuntimeEnvironment.getApplication(), ReactPageActivity::class.java).apply {
            if (module != null) putExtra("module", module)
        }

    /**
     * Reads ReactConfig's current context, so a page must already have created one.
     */
    fun catalyst(): CatalystInstance = ReactConfig.getInstance().reactContext.catalystInstance

    fun emitted(name: String) = catalyst().emittedEvents.filter { it.eventName == name }

    /** The props JS got with AppRegistry.runApplication for the last started page. */
    fun launched(): Pair<String, ReadableMap> {
        // last picks the most recent launch and throws if runApplication was never called.
        val call = catalyst().jsCalls.last { it.method == "runApplication" }
        return call.args[0] as String to (call.args[1] as ReadableMap).getMap("initialProps")
    }

    /**
     * Reads toasts built with a TextView as their view; a toast without one gives null.
     */
    fun latestToastText(): String? =
        (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
}

/** ReactPageActivity. */
@RunWith(RobolectricTestRunner::class)
class ReactPageTest {
    @Before
    fun setUp() {
        TestSupport.pointAppAtBackend()
    }

    @Test
    fun modulePropsFromExtrasWithUser() {
        UserManager.getInstance().saveUser(testUser())
        startReactPage(reactIntent("Home").putExtra("bundle", "home.bundle.js").putExtra("query", "a=1"))
        val (module, props) = launched()
        assertEquals("Home", module)
        assertEquals("a=1", props.getString("query"))
        assertEquals("u42", props.getString("uid"))
        assertEquals("tok42", props.getString("token"))
        assertTrue(props.getString("user").contains("\"nickname\":\"Tester\""))
        assertEquals("1.0.0", props.getString("version"))
        assertTrue(props.hasKey("market"))
        assertEquals("im.maka.smc", props.getString("packageName"))
        // host must be the same address HttpApi uses for its requests.
        assertEquals(HttpApi.IP, props.getString("host"))
    }

    @Test
    fun moduleFromUriLastTwoSegmentsWithoutUser() {
        startReactPage(reactIntent(null).setData(Uri.parse("smc://page/rn/home/list?id=7")))
        val (module, props) = launched()
        assertEquals("list", module)
        assertEquals("id=7", props.getString("query"))
        // With no saved user, uid and user are absent from the props rather than empty.
        assertFalse(props.hasKey("uid"))
        assertFalse(props.hasKey("user"))
    }

    @Test
    fun uriWithOneSegmentFinishes() {
        // A path with the single segment list is too short, so the activity finishes during setup.
        assertTrue(startReactPage(reactIntent(null).setData(Uri.parse("smc://page/list"))).get().isFinishing)
    }

    @Test
    fun backGoesToReactNativeFirstThenLeaves() {
        val activity = startReactPage().get()
        activity.onBackPressed()
        // The press is first sent to JS as one hardwareBackPress event, and the test still expects
        // the activity to finish after it.
        assertEquals(1, emitted("hardwareBackPress").size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainPageNeedsTwoPressesWithin1000ms() {
        // On the SMC main page the first press only shows the exit toast; both presses happen
        // without moving the clock, so the gap is 0 ms, inside the 1000 ms window.
        val activity = startReactPage(reactIntent("SMC")).get()
        activity.onBackPressed()
        assertEquals("再按一次返回键退出", latestToastText())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
