/*
 * Holds the user record that Gson reads from UserApi responses, mapping each property from a JSON
 * key.
 */
package im.maka.smc.user

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("uid") var id: String,
        @SerializedName("nickname") var nickname: String?,
        @SerializedName(value = "acountBalance", alternate = ["accountBalance"]) var balance: String?,
        @SerializedName("token") var token: String?,
        @SerializedName("email") var email: String?,
        @SerializedName("thumb") var avatar: String?,
        @SerializedName("company") var company: String?,
        @SerializedName("truename") var truename: String?,
        @SerializedName("province") var province: String?,
        @SerializedName("city") var city: String?,
        @SerializedName("industry_txt") var industryTxt: String?,
        @SerializedName("mobile") var mobile: String?,
        @SerializedName("check_tel") var checkTel: String?
)
