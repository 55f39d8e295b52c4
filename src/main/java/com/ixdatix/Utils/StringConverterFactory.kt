package com.ixdatix.Utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

import java.lang.reflect.Type

/**
 * Sends String request parts as plain text, not as JSON strings in quotes, and reads String
 * response bodies as text. Every other type falls through to the next factory (Gson).
 */
class StringConverterFactory : Converter.Factory() {

    companion object {
        private val TEXT_PLAIN = MediaType.parse("text/plain; charset=UTF-8")

        fun create() = StringConverterFactory()
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? =
        if (type == String::class.java) Converter<String, RequestBody> { RequestBody.create(TEXT_PLAIN, it) } else null

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? =
        if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
}
