// Stand-in for Kotlin Android Extensions' synthetic views of layout activity_main (the compiler
// plugin is not usable from Maven). SDK 35 marks findViewById @Nullable, so the view goes through
// Class.cast, whose result is a platform type as the plugin's were (both `?.` and `.` compile).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import im.maka.smc.R

private inline fun <reified T : View> Activity.view(id: Int) = T::class.java.cast(findViewById<View>(id))

val Activity.viewPager get() = view<ViewPager>(R.id.viewPager)

val Activity.tabLayout get() = view<LinearLayout>(R.id.tabLayout)
