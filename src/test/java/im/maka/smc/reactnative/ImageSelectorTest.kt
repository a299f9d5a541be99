/*
 * Drives the image-picking flow under Robolectric. A call to ImageSelectorModule.show or
 * ImageSelectorActivity.open starts the selector activity, and the selector starts ISListActivity
 * for a result. The test taps the first list item, passes the picker's result back to the
 * selector, and then reads the `selectImage` events that the catalyst instance recorded. setUp
 * signs a user in on StubBackend, drops cached upload credentials, builds a React context and
 * writes one photo into the public DCIM folder so the picker has an image to show. startSelector
 * must run before pickFirstImage because it supplies both the selector and the picker's Intent.
 */
package im.maka.smc.reactnative

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.ListView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.yuyh.library.imgsel.config.ISListConfig
import com.yuyh.library.imgsel.ui.ISListActivity
import im.maka.smc.TestSupport
import im.maka.smc.login.LoginActivity
import im.maka.smc.user.User
import im.maka.smc.user.UserManager
import im.maka.smc.utils.oss.UploadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend
import java.io.File

/** The ImageSelector module → ImageSelectorActivity → picker → upload → `selectImage`. */
@RunWith(RobolectricTestRunner::class)
class ImageSelectorTest {
    private lateinit var backend: StubBackend
    private lateinit var uid: String
    private lateinit var catalyst: CatalystInstance
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bytes written to DCIM/photo.jpg in setUp; the upload test compares the stored object against
     * them byte for byte.
     */
    private val picture = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)

    @Before
    fun setUp() {
        backend = TestSupport.pointAppAtBackend()
        val token = backend.signIn(mapOf("username" to "picker", "secret" to "s"))
        uid = backend.uidOf(token)
        // The first test checks that the selector queues no LoginActivity, and that check relies
        // on this user being saved before the module runs.
        UserManager.getInstance().saveUser(User(uid, "picker", null, token, null, null, null, null, null, null, null, null, null))
        // UploadService is a process-wide singleton, so credentials left behind by an earlier test
        // are cleared here.
        UploadService.getInstance().clearSts()
        val manager = ReactConfig.getInstance().reactInstanceManager
        manager.createReactContextInBackground()
        // currentReactContext is read right after createReactContextInBackground, so this setup
        // relies on the context existing once that call returns.
        catalyst = manager.currentReactContext.catalystInstance
        // mkdirs ensures the DCIM folder exists before the write; the tests expect the picker's
        // position 0 to be this photo.jpg.
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
        File(dcim, "photo.jpg").writeBytes(picture)
    }

    /**
     * Scans every event emitted so far and keeps the selectImage ones; callers use single() to
     * assert that exactly one was sent.
     */
    private fun selectImageEvents() = catalyst.emittedEvents.filter { it.eventName == "selectImage" }

    /** Builds the ImageSelectorActivity that was started, and the picker it opened for a result. */
    private fun startSelector(): Pair<Activity, Intent> {
        // nextStartedActivity removes the Intent from the application's queue, so this consumes
        // the start posted by show or open.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ImageSelectorActivity::class.java.name, started.component!!.className)
        // Building from the started Intent hands the selector the same extras the module or open
        // put in it.
        val selector = Robolectric.buildActivity(ImageSelectorActivity::class.java, started).setup().get()
        // setup runs the selector through resume, and during that it must have started the picker
        // for a result.
        val forResult = shadowOf(selector).nextStartedActivityForResult
        assertEquals(ISListActivity::class.java.name, forResult.intent.component!!.className)
        return selector to forResult.intent
    }

    /** Taps the first image in the picker and hands its answer back to the selector. */
    private fun pickFirstImage(selector: Activity, pickerIntent: Intent) {
        val picker = Robolectric.buildActivity(ISListActivity::class.java, pickerIntent).setup().get()
        // The list is found by walking the decor view; the !! makes the test fail at once if the
        // picker shows no ListView.
        val list = findList(picker.window.decorView)!!
        // Position 0 with id 0 stands for a tap on the only image; the next lines expect the
        // picker to answer RESULT_OK.
        list.performItemClick(list, 0, 0)
        val shadowPicker = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, shadowPicker.resultCode)
        // The picker's shadow only records its result, so receiveResult replays it into the
        // selector's onActivityResult by hand.
        shadowOf(selector).receiveResult(pickerIntent, shadowPicker.resultCode, shadowPicker.resultIntent)
    }

    /**
     * Depth-first search: returns the view if it is a ListView, otherwise the first ListView found
     * among its children in index order, or null.
     */
    private fun findList(view: android.view.View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun showUploadsThePickedImageAndSendsItsUrl() {
        val module = ReactConfig.getInstance().reactContext.getNativeModule(ImageSelectorModule::class.java)
        // With uploadPath set, the pick is uploaded, and the image/ prefix ends up as
        // user/<uid>/images/pick.jpg in the store.
        module.show(WritableNativeMap().apply { putString("uploadPath", "image/pick.jpg") })
        val (selector, pickerIntent) = startSelector()
        assertNotEquals(LoginActivity::class.java.name, shadowOf(selector).peekNextStartedActivity()?.component?.className)
        pickFirstImage(selector, pickerIntent)
        // The upload finishes off the main thread, so the test waits until the event appears
        // rather than settling for a fixed time.
        TestSupport.settleUntil { selectImageEvents().isNotEmpty() }

        assertArrayEquals(picture, backend.`object`("user/$uid/images/pick.jpg"))
        val result = (selectImageEvents().single().eventData as ReadableMap).getArray("result")!!
        assertEquals(1, result.size())
        val item = result.getMap(0)!!
        assertTrue(item.getString("file")!!.endsWith("/photo.jpg"))
        // The URL is used as the assert message so a mismatch prints it; the pattern needs the
        // user's key under any http host.
        assertTrue(item.getString("url"), item.getString("url")!!.matches(Regex("http://.*/user/$uid/images/pick\\.jpg")))
        assertTrue(item.getBoolean("success"))
        assertTrue(selector.isFinishing)
    }

    @Test
    fun withoutUploadPathSendsTheLocalFiles() {
        // Opening the activity directly with no upload path skips the upload, and the event
        // carries a files array of local paths instead of result items.
        ImageSelectorActivity.open(app, ISListConfig.Builder().multiSelect(false).build(), null)
        val (selector, pickerIntent) = startSelector()
        pickFirstImage(selector, pickerIntent)
        TestSupport.settle(200)

        val files = (selectImageEvents().single().eventData as ReadableMap).getArray("files")!!
        assertEquals(1, files.size())
        assertTrue(files.getString(0)!!.endsWith("/photo.jpg"))
        assertTrue(selector.isFinishing)
    }

    @Test
    fun cancelSendsNothing() {
        val module = ReactConfig.getInstance().reactContext.getNativeModule(ImageSelectorModule::class.java)
        module.show(WritableNativeMap())
        val (selector, pickerIntent) = startSelector()
        val picker = Robolectric.buildActivity(ISListActivity::class.java, pickerIntent).setup().get()
        // Back on the picker gives RESULT_CANCELED (asserted below); after that the selector must
        // finish without emitting anything.
        picker.onBackPressed()
        shadowOf(selector).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        TestSupport.settle(200)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        assertTrue(selectImageEvents().isEmpty())
        assertTrue(selector.isFinishing)
    }
}
