/*
 * Retrofit endpoint that fetches the home tab configuration, wrapped in BaseDataModel.
 */
package im.maka.smc.home

import im.maka.smc.utils.http.model.BaseDataModel
import io.reactivex.Observable
import retrofit2.http.GET

interface HomeApi {
    @GET("/appweb/api/tab_config")
    fun getHomeTabConfig(): Observable<BaseDataModel<HomeTab>>
}
