/*
 * Checks ReactDebugActivity through its own layout. Buttons are found by their string resources
 * and clicked, and the effects are read from started Intents, the ReactConfig singleton and the
 * check box state. Each test opens a fresh activity after setUp points the app at the backend.
 * destroyDropsTheHost first starts a React page so that there is a catalyst instance to destroy.
 */
package im.maka.smc.reactnative

import android.app.Activity
import android.provider.Settings
import android.support.annotation.StringRes
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.facebook.react.devsupport.DevSettingsActivity
import im.maka.smc.R
import im.maka.smc.TestSupport
import im.maka.smc.reactnative.RnKit.startReactPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** ReactDebugActivity (and ReactConfig.setDebugMode through its check box). */
@RunWith(RobolectricTestRunner::class)
class ReactDebugTest {
    @Before
    fun setUp() {
        TestSupport.pointAppAtBackend()
    }

    /**
     * setup drives the activity to resumed, so its views and click handlers are ready.
     */
    private fun open() = Robolectric.buildActivity(ReactDebugActivity::class.java).setup()

    /** The layout's button with that text (its onClick names the handler). */
    private fun button(activity: Activity, @StringRes text: Int): View {
        // Only direct children of the layout's root are searched; a button nested deeper would
        // make first throw NoSuchElementException.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }
            .first { it is Button && it.text == activity.getString(text) }
    }

    @Test
    fun opensModuleByNameOrSmcWhenEmpty() {
        val debug = open().get()
        val started = shadowOf(debug)
        // The padding checks that the name is trimmed before it goes into the module extra.
        debug.findViewById<EditText>(R.id.editModuleName).setText(" Detail ")
        button(debug, R.string.react_debug_open_page).performClick()
        assertEquals("Detail", started.nextStartedActivity.getStringExtra("module"))
        // An empty name falls back to the SMC module.
        debug.findViewById<EditText>(R.id.editModuleName).setText("")
        button(debug, R.string.react_debug_open_page).performClick()
        assertEquals("SMC", started.nextStartedActivity.getStringExtra("module"))
    }

    @Test
    fun debugModeKeptAcrossReopening() {
        val first = open()
        val box = first.get().findViewById<CheckBox>(R.id.cbDevMode)
        assertFalse(box.isChecked)
        box.performClick()
        assertTrue(ReactConfig.getInstance().isDebugMode)
        // The first activity is torn down before reopening, so the checked state must come from
        // ReactConfig and not from the old view.
        first.pause().stop().destroy()
        assertTrue(open().get().findViewById<CheckBox>(R.id.cbDevMode).isChecked)
    }

    @Test
    fun destroyDropsTheHost() {
        startReactPage()
        // The catalyst is taken before the destroy click because RnKit.catalyst reads the context
        // that the destroy clears.
        val catalyst = RnKit.catalyst()
        val debug = open().get()
        button(debug, R.string.react_debug_destroy).performClick()
        assertTrue(catalyst.isDestroyed)
        assertNull(ReactConfig.getInstance().reactContext)
        assertFalse(ReactConfig.getInstance().hasInstance())
    }

    @Test
    fun devSettingsOnlyAfterOverlayPermission() {
        // With overlay drawing denied, the click must ask for the permission for this package and
        // start nothing else.
        ShadowSettings.setCanDrawOverlays(false)
        val debug = open().get()
        button(debug, R.string.react_debug_open_setting).performClick()
        val ask = shadowOf(debug).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:im.maka.smc", ask.dataString)
        assertNull(shadowOf(debug).nextStartedActivity)

        ShadowSettings.setCanDrawOverlays(true)
        // Permission is switched on before the result is replayed, so the permission is already
        // granted when the result arrives and the dev settings screen can open.
        shadowOf(debug).receiveResult(ask, Activity.RESULT_OK, null)
        assertEquals(DevSettingsActivity::class.java.name, shadowOf(debug).nextStartedActivity.component!!.className)
    }
}
