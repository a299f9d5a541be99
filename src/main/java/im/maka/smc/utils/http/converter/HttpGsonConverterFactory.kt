/*
 * Builds Retrofit converters that parse each reply body straight into the requested type with the
 * Gson given to create. Only response bodies are handled here; Retrofit asks other factories for
 * request bodies.
 */
package im.maka.smc.utils.http.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson converter for reply bodies; the envelope's code is checked later by HttpTransformer.
 */
class HttpGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        @JvmStatic
        fun create(gson: Gson): HttpGsonConverterFactory = HttpGsonConverterFactory(gson)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>,
                                       retrofit: Retrofit): Converter<ResponseBody, *>? {
        return ResponseConverter(gson.getAdapter(TypeToken.get(type)))
    }

    private class ResponseConverter<T>(private val adapter: TypeAdapter<T>) : Converter<ResponseBody, T> {

        override fun convert(value: ResponseBody): T? {
            // use closes the body after parsing, also when Gson throws, so the connection is
            // released.
            value.use {
                return adapter.fromJson(it.charStream())
            }
        }
    }
}
