/*
 * Covers ReactConfig's event delivery and lifecycle, the ProgressReact module, the bundle MD5
 * helper and the push-notification click handler. Most tests create a React context by starting a
 * React page. RnKit.emitted reads the events the catalyst recorded, and data() pulls the `data`
 * string out of each event map. Posted work on the main looper is run with idle or idleFor, and
 * the 7-second steps give a held event time to be delivered.
 */
package im.maka.smc.reactnative

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.garlanex.app.reactnative.ReactPageActivity
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import im.maka.smc.TestSupport
import im.maka.smc.utils.secret.MD5Util
import im.maka.smc.reactnative.RnKit.emitted
import im.maka.smc.reactnative.RnKit.startReactPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

/** The ProgressDialog module, ReactConfig's host events and the push click. */
@RunWith(RobolectricTestRunner::class)
class ReactHostTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.pointAppAtBackend()
    }

    /**
     * Runs tasks already posted to the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Events whose data map is null give a null entry rather than being dropped, so counts stay
     * per event.
     */
    private fun data(name: String) = emitted(name).map { (it.eventData as ReadableMap?)?.getString("data") }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a plain context, because a
     * dialog's context may be a themed wrapper around the activity.
     */
    private fun activityOf(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) activityOf(context.baseContext) else context

    @Test
    fun progressDialogShowsTitleOnCurrentActivityAndDismisses() {
        val page = startReactPage().get()
        val progress = ReactConfig.getInstance().reactContext.getNativeModule(ProgressReact::class.java)
        progress.setTitle("上传中")
        progress.show()
        // The looper is idled before the dialog is looked up, so the test does not depend on show
        // creating the dialog synchronously.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("上传中", shadowOf(dialog).title)
        // assertSame requires the dialog to sit on the page just started, which is the current
        // activity.
        assertSame(page, activityOf(dialog.context))
        progress.dismiss()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sendEventIsFalseWithoutContext() {
        // No page has been started yet, so there is no context: sendEvent reports false and the
        // later count shows it emitted nothing.
        assertFalse(ReactConfig.getInstance().sendEvent("ping", null))
        startReactPage()
        assertTrue(ReactConfig.getInstance().sendEvent("ping", null))
        assertEquals(1, emitted("ping").size)
    }

    @Test
    fun sendEventOrLaunchDeliversPendingEventLater() {
        val params = Arguments.createMap().apply { putString("data", "later") }
        // Returns true even though no context exists yet; the event is held instead of dropped.
        assertTrue(ReactConfig.getInstance().sendEventOrLaunch(app, "pushMessage", params))
        startReactPage()
        // Right after the page starts, the held event has not been sent; it arrives exactly once
        // after the looper clock moves 7 seconds.
        assertFalse(data("pushMessage").contains("later"))
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS)
        assertEquals(listOf("later"), data("pushMessage"))
    }

    @Test
    fun recreateAfterLoadMakesANewContext() {
        startReactPage()
        val first = ReactConfig.getInstance().reactContext
        ReactConfig.getInstance().recreate()
        // recreate swaps in a new context object, so a cached reactContext would point at the old
        // one.
        assertNotSame(first, ReactConfig.getInstance().reactContext)
    }

    @Test
    fun bundleFileMd5KeepsLeadingZeros() {
        val file = File(app.cacheDir, "b.bundle.js").apply { writeText("bundle 28") }
        // The expected digest starts with a zero, so a hex conversion that dropped leading zeros
        // would give 31 characters and fail.
        assertEquals("0c71c2b1e745dcfeb49bf815c9df45c1", MD5Util.file(file.path))
    }

    /**
     * Sets the app's own process to the given importance so the handler can tell foreground from
     * background, then delivers a click whose extra data holds the JSON string {"id":5}.
     */
    private fun clickPush(importance: Int) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            this.importance = importance
        }))
        val message = UMessage(JSONObject("""{"msg_id":"m1","body":{"after_open":"go_custom","custom":"c"},"extra":{"data":"{\"id\":5}"}}"""))
        PushAgent.getInstance(app).notificationClickHandler.handleMessage(app, message)
    }

    @Test
    fun pushClickInFrontSendsPushMessage() {
        startReactPage()
        clickPush(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertEquals(listOf("{\"id\":5}"), data("pushMessage"))
        // In the foreground the message goes straight to React Native and no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pushClickInBackgroundOpensSmcAndSendsLater() {
        clickPush(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        // In the background the handler starts the SMC page instead of sending at once.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ReactPageActivity::class.java.name, started.component!!.className)
        assertEquals("SMC", started.getStringExtra("module"))
        // Starting the page from the handler's own Intent supplies the context, and idleFor then
        // lets the held message go out.
        Robolectric.buildActivity(ReactPageActivity::class.java, started).setup()
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS)
        assertEquals(listOf("{\"id\":5}"), data("pushMessage"))
    }
}
