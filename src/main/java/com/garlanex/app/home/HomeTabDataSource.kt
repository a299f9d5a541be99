/*
 * Supplies the home screen's tab configuration from three sources: a fixed built-in set, a JSON
 * copy kept in preferences, and a remote API stream. The remote stream writes each response with
 * at least one tab back into preferences as JSON. The cached read parses that same key with the
 * same Gson instance. A successful remote fetch is therefore what fills the cache for later reads.
 * Parse failures are logged and reported rather than thrown, so callers only ever see a HomeTab or
 * null.
 */
package com.garlanex.app.home

import im.maka.smc.R
import im.maka.smc.app.AppConfig
import im.maka.smc.home.HomeApi
import im.maka.smc.home.HomeTab
import im.maka.smc.home.HomeTab.Item
import im.maka.smc.utils.PreferenceUtil
import im.maka.smc.utils.gson.GsonUtil
import im.maka.smc.utils.http.HttpApi
import im.maka.smc.utils.http.transformer.HttpTransformer
import im.maka.utils.log.Lg

import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.Observable

private const val TAG = "HomeTabDataSource"
/**
 * Preference key shared by the write in getRemoteHomeTab and the read in getCachedHomeTab;
 * renaming it on one side leaves the stored config unreachable.
 */
private const val KEY_HOME_TAB_CONFIG = "homeTabConfig"

/**
 * 首页Tab数据存储与获取
 */
class HomeTabDataSource : IHomeTabDataSource {

    /**
     * Builds a new HomeTab on every call with six items. Each item is configured inside apply and
     * then appended through let(tabs::add), so the tab order is the order of these blocks. Items
     * that don't set needLogin keep HomeTab.Item's own default.
     */
    override fun getDefaultHomeTab(): HomeTab {
        return HomeTab().apply {
            textActiveColor = "#187CEA"
            textColor = "#BDBDBD"
            tabs = ArrayList()
            Item().apply {
                tag = "store"
                url = "appweb/test"
                text = "测试"
                normalIcon = HomeTab.Icon(R.drawable.ic_store_home_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_home_selected)
            }.let(tabs::add)
            Item().apply {
                tag = "tutorial"
                url = "appweb/data"
                text = "数据"
                needLogin = false
                normalIcon = HomeTab.Icon(R.drawable.ic_store_tutorial_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_tutorial_selected)
            }.let(tabs::add)
            Item().apply {
                tag = "tutorial"
                url = "appweb/content"
                text = "内容"
                needLogin = false
                normalIcon = HomeTab.Icon(R.drawable.ic_store_tutorial_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_tutorial_selected)
            }.let(tabs::add)
            Item().apply {
                text = "任务"
                url = "appweb/task"
                tag = "event"
                needLogin = true
                normalIcon = HomeTab.Icon(R.drawable.ic_store_work_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_work_selected)
            }.let(tabs::add)
            Item().apply {
                text = "客户"
                url = "appweb/customer"
                tag = "member"
                needLogin = true
                normalIcon = HomeTab.Icon(R.drawable.ic_store_center_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_center_selected)
            }.let(tabs::add)
            Item().apply {
                text = "成员"
                url = "appweb/member"
                tag = "member"
                needLogin = true
                normalIcon = HomeTab.Icon(R.drawable.ic_store_center_normal)
                activeIcon = HomeTab.Icon(R.drawable.ic_store_center_selected)
            }.let(tabs::add)
        }
    }

    override fun getCachedHomeTab(): HomeTab? {
        // Reads the JSON last stored by getRemoteHomeTab, with null as the default when nothing
        // has been stored yet.
        val string = PreferenceUtil.getValue(AppConfig.getContext(), KEY_HOME_TAB_CONFIG, null)
        Lg.d(TAG, "getCachedConfig:$string")
        // parseHomeTab already catches Gson errors and returns null for them, so missing,
        // malformed and tab-less configs all end up as a null result here.
        return try {
            parseHomeTab(string)
        } catch (e: Exception) {
            e.printStackTrace()
            Lg.w(TAG, "getCachedConfig:$string", e)
            null
        }
    }

    override fun getRemoteHomeTab(): Observable<HomeTab>? {
        val homeApi = HttpApi.get(HomeApi::class.java)
        // HttpTransformer is composed before doOnNext, so the cache write sees the
        // already-transformed HomeTab.
        return homeApi.getHomeTabConfig()
                .compose(HttpTransformer())
                .doOnNext({ homeTab ->
                    if (homeTab != null && homeTab.tabs?.size ?: 0 > 0) {
                        PreferenceUtil.setValue(AppConfig.getContext(), KEY_HOME_TAB_CONFIG, GsonUtil.getDefault().toJson(homeTab))
                    }
                })
    }
}

/**
 * 解析Tab配置，tabs为空时返回null
 */
private fun parseHomeTab(string: String): HomeTab? {
    // If fromJson throws, the assignment never happens and tab stays null, so the catch path also
    // returns null.
    var tab: HomeTab? = null
    try {
        tab = GsonUtil.getDefault().fromJson(string, HomeTab::class.java)
        // A parsed object whose tabs is null counts as no config, while an empty list still passes
        // through.
        if (tab?.tabs == null) {
            return null
        }
    } catch (e: Exception) {
        Lg.e(TAG, "parseHomeTab error", e)
        // Reports the caught exception through Bugly without crashing the caller.
        CrashReport.postCatchedException(e)
    }
    return tab
}
