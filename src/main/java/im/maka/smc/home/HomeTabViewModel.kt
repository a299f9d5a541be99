/*
 * Holds the home tab configuration as LiveData. On construction it is seeded from the cache, or
 * from a default when none is cached, and a remote copy is then requested from HomeTabDataSource.
 */
package im.maka.smc.home

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.garlanex.app.home.HomeTabDataSource
import io.reactivex.functions.Consumer

class HomeTabViewModel : ViewModel() {
    val tabConfig = MutableLiveData<HomeTab>()
    val dataSource = HomeTabDataSource()
    private var hasCache = false

    init {
        //加载缓存
        val cachedHomeTab = dataSource.getCachedHomeTab()
        if (cachedHomeTab != null) {
            tabConfig.value = cachedHomeTab
            hasCache = true
        } else {
            tabConfig.value = dataSource.getDefaultHomeTab()
        }
        //加载网络
        load()
    }

    private fun load() {
        dataSource.getRemoteHomeTab()?.subscribe(object : Consumer<HomeTab> {
            override fun accept(tab: HomeTab?) {
                // The remote tab is applied only when nothing was cached at construction, so with
                // a cache present it is dropped; a null remote source skips the request.
                if (tab != null && !hasCache) {
                    tabConfig.value = tab
                }
            }
        })
    }
}
