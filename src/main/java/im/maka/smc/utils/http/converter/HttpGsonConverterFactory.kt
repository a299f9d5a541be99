package im.maka.smc.utils.http.converter

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import im.maka.smc.utils.http.ApiException
import im.maka.smc.utils.http.model.BaseDataModel
import im.maka.smc.utils.http.model.Key
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson converter for reply bodies. A reply read as [BaseDataModel] whose code is not a success
 * becomes ApiException(code, message) before its data is read, since a failed reply's data need
 * not have the shape of a successful one.
 */
class HttpGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        @JvmStatic
        fun create(gson: Gson): HttpGsonConverterFactory = HttpGsonConverterFactory(gson)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>,
                                       retrofit: Retrofit): Converter<ResponseBody, *>? {
        val typeToken = TypeToken.get(type)
        val isEnvelope = BaseDataModel::class.java.isAssignableFrom(typeToken.rawType)
        return ResponseConverter(gson.getAdapter(typeToken), isEnvelope)
    }

    private class ResponseConverter<T>(private val adapter: TypeAdapter<T>,
                                       private val isEnvelope: Boolean) : Converter<ResponseBody, T> {

        override fun convert(value: ResponseBody): T? {
            value.use {
                val json = JsonParser.parseString(it.string())
                if (isEnvelope) {
                    checkCode(json)
                }
                return adapter.fromJsonTree(json)
            }
        }

        private fun checkCode(json: JsonElement) {
            if (!json.isJsonObject) return
            val obj = json.asJsonObject
            val code = obj.get(Key.KEY_CODE)
            if (code == null || !code.isJsonPrimitive || !code.asJsonPrimitive.isNumber) return
            if (code.asInt == BaseDataModel.CODE_SUCCESS) return
            val message = obj.get(Key.KEY_MESSAGE)
            throw ApiException(code.asInt,
                    if (message != null && message.isJsonPrimitive) message.asString else null)
        }
    }
}
