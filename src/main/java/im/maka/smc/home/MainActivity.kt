/*
 * Hosts the home screen as a row of HomeTabView buttons paired with a ViewPager of pages. initData
 * gets HomeTabViewModel and rebuilds the tabs and adapter each time tabConfig emits, so a later
 * config replaces the first one. Selecting a tab moves the pager, but tabs that need login are
 * blocked until the user logs in. Pressing the current tab again refreshes its page, and back
 * presses go to the current page first.
 */
package im.maka.smc.home

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import im.maka.smc.R
import im.maka.smc.app.BaseActivity
import im.maka.smc.login.LoginActivity
import im.maka.smc.user.UserManager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private var homeTabViewModel: HomeTabViewModel? = null
    private var pageAdapter: HomePageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView() {
        setContentView(R.layout.activity_main)
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // recreate them.
        viewPager.offscreenPageLimit = 5
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Forwards both swipes and tab-driven page changes to the adapter.
                pageAdapter?.onPageSelected(position)
            }
        })
    }

    override fun initData() {
        homeTabViewModel = ViewModelProviders.of(this).get(HomeTabViewModel::class.java)

        homeTabViewModel
            ?.tabConfig
            ?.observe(this, object : Observer<HomeTab> {
                override fun onChanged(tab: HomeTab?) {
                    if (tab != null) setupTabs(tab)
                }
            })
    }

    // Returning false refuses the selection: a tab needing login opens LoginActivity while the
    // user is logged out. Otherwise the pager jumps, without animation, to the page at the tab's
    // index in tabLayout. Deselection is always accepted.
    private val onTabSelectListener = object : HomeTabView.OnSelectListener {
        override fun onSelected(selected: Boolean, view: HomeTabView, item: HomeTab.Item): Boolean {
            return if (selected) {
                if (item.needLogin && !UserManager.isLogin()) {
                    LoginActivity.open(this@MainActivity)
                    false
                } else {
                    val indexOfChild = tabLayout.indexOfChild(view)
                    viewPager?.setCurrentItem(indexOfChild, false)
                    true
                }
            } else {
                true
            }
        }
    }

    private val onTabDblClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val indexOfChild = tabLayout.indexOfChild(view)
            // Only a repeat click on the tab already shown refreshes its page; a click on another
            // tab does nothing here.
            if (viewPager != null && indexOfChild == viewPager.currentItem) {
                //刷新
                val pagerView = pageAdapter?.getFragment(indexOfChild)
                pagerView?.refresh()
            }
        }
    }

    private fun setupTabs(homeTab: HomeTab) {
        if (tabLayout == null) return
        // Old tab views are cleared first because tabConfig can emit more than once.
        tabLayout.removeAllViews()
        homeTab.init()
        homeTab.tabs?.forEach {
            val homeTabView = HomeTabView(this)
            homeTabView.setHomeTabItem(it)
            homeTabView.setOnSelectListener(onTabSelectListener)
            homeTabView.setOnDoubleClickListener(onTabDblClickListener)
            // Zero width with weight 1 splits the row equally among the tabs.
            homeTabView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            tabLayout.addView(homeTabView)
        }
        // A fresh adapter per config makes the pages follow the new tab list.
        val adapter = HomePageAdapter(supportFragmentManager)
        adapter.setHomeTab(homeTab)
        viewPager.adapter = adapter
        pageAdapter = adapter

        val selectedTab = tabLayout.getChildAt(viewPager.currentItem)
        selectedTab.isSelected = true

        pageAdapter?.onPageSelected(0)
    }

    override fun needLogin(): Boolean {
        return true
    }

    override fun onBackPressed() { //处理fragment的onBackPressd事件
        // Asks the current page to handle back first, passing backAction so it can run the default
        // behaviour later; a missing adapter or page counts as unhandled.
        val handed = pageAdapter?.getFragment(viewPager.currentItem)
            ?.onBasePressed(backAction) ?: false
        if (!handed) {
            super.onBackPressed()
        }
    }

    //在pageFragment中按返回时会调用
    private val backAction: Runnable = object : Runnable {
        override fun run() {
            // Calls the Activity's own onBackPressed, skipping this class's override so the page
            // is not asked again.
            super@MainActivity.onBackPressed()
        }
    }
}
