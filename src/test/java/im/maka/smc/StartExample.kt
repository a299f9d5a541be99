package im.maka.smc

import android.widget.LinearLayout
import android.widget.TextView
import im.maka.smc.home.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): the stub backend, the app pointed at it, the launcher activity built
 * through Robolectric with the app's manifest, Application class and resources; prints its screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val backend = TestSupport.pointAppAtBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle()
        val tabs = activity.findViewById<LinearLayout>(R.id.tabLayout)
        println("Backend: http://${backend.host()}")
        println("${activity.javaClass.simpleName} shows ${tabs.childCount} tabs:")
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i)
            val text = tab.findViewById<TextView>(R.id.tab_text).text
            println("  ${i + 1}. $text${if (tab.isSelected) " (selected)" else ""}")
        }
    }
}
