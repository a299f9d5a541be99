/*
 * Declares Retrofit endpoints to fetch a user, post a login form and delete a session, each
 * emitting a BaseDataModel response.
 */
package im.maka.smc.user

import im.maka.smc.utils.http.model.BaseDataModel
import io.reactivex.Observable
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

private const val TAG = "UserApi"

interface UserApi {

    @GET("api/v1/users/{uid}")
    fun getUserData(@Path("uid") uid: String = UserManager.getInstance().userId ?: ""):
            Observable<BaseDataModel<User>>

    @FormUrlEncoded
    @POST("api/v1/sessions")
    fun login(@FieldMap params: Map<String, String>):
            Observable<BaseDataModel<User>>

    @DELETE("api/v1/users/{uid}/sessions")
    fun logout(@Path("uid") uid: String): Observable<BaseDataModel<Any>>
}
