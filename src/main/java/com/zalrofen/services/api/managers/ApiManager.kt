/*
 * Builds a Moshi instance and the Retrofit client that API interfaces are created from. Each
 * request passes through OkHttp interceptors that turn a network failure into a synthetic
 * response, set the User-Agent and, in debug builds, log bodies. CookieManager serves as the
 * cookie jar, so cookies set by one response go out with later requests. Moshi gets adapters for
 * the yyyyMMddHHmm date form, ArrayList fields and Pair values ahead of the Kotlin reflection
 * factory, which handles the other classes.
 */
package com.zalrofen.services.api.managers

import android.content.Context
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.lang.reflect.ParameterizedType

class ApiManager(appContext: Context, baseUrl: String, userAgent: String, isDebug: Boolean) {

    /**
     * The same instance is the client's cookie jar below, so persistCookies and removeAllCookies
     * act on the cookies these requests collected.
     */
    val cookieManager = CookieManager(appContext)

    /**
     * Moshi tries factories in the order they are added, so these run before
     * KotlinJsonAdapterFactory; the lambda returns null to pass any other type on.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(DateTimeAdapter)
        .add { type, annotations, moshi ->
            // ArrayList fields read and write as JSON arrays (Moshi's list adapter builds ArrayLists)
            if (annotations.isEmpty() && Types.getRawType(type) == ArrayList::class.java)
                // collectionElementType takes E from ArrayList<E>, e.g. String for
                // ArrayList<String>.
                moshi.adapter<Any>(Types.newParameterizedType(List::class.java,
                    Types.collectionElementType(type, Collection::class.java)))
            else if (annotations.isEmpty() && Types.getRawType(type) == Pair::class.java)
                // A raw Pair has no type arguments, so pairAdapter reads both halves with the Any
                // adapter.
                pairAdapter(moshi, (type as? ParameterizedType)?.actualTypeArguments)
            else null
        }
        .add(KotlinJsonAdapterFactory())
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder()
            .addInterceptor { chain ->
                try {
                    // This interceptor is added first, so its catch wraps the User-Agent and
                    // logging interceptors and the call itself; a failure there reaches a
                    // Single<Response<T>> caller as a response whose isSuccessful is false, not as
                    // an Rx error.
                    chain.proceed(chain.request())
                } catch (e: IOException) {
                    // no network: a synthetic 666 answer instead of an error
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(NO_NETWORK).message("No network").body("".toResponseBody(null)).build()
                }
            }
            .addInterceptor { it.proceed(it.request().newBuilder().header("User-Agent", userAgent).build()) }
            .apply { if (isDebug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)) }
            .cookieJar(cookieManager)
            .build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Every service made here shares this client, its cookies and this Moshi.
     */
    fun <T> createAPI(service: Class<T>): T = retrofit.create(service)

    /**
     * A Pair is written as a two-element JSON array, e.g. ("12", "34") becomes ["12","34"].
     */
    private fun pairAdapter(moshi: Moshi, types: Array<java.lang.reflect.Type>?): JsonAdapter<Pair<Any?, Any?>> {
        val first = moshi.adapter<Any?>(types?.get(0) ?: Any::class.java)
        val second = moshi.adapter<Any?>(types?.get(1) ?: Any::class.java)
        return object : JsonAdapter<Pair<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
                // Reading expects exactly two values; a third element makes endArray throw.
                reader.beginArray()
                val pair = Pair(first.fromJson(reader), second.fromJson(reader))
                reader.endArray()
                return pair
            }

            // nullSafe writes a null pair as JSON null before this runs, so value is not null
            // here.
            override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
                writer.beginArray()
                first.toJson(writer, value?.first)
                second.toJson(writer, value?.second)
                writer.endArray()
            }
        }.nullSafe()
    }

    private object DateTimeAdapter {
        private val format = DateTimeFormatter.ofPattern("yyyyMMddHHmm")

        @ToJson
        fun toJson(value: LocalDateTime): String = value.format(format)

        /**
         * A string in any other form makes parse throw, which fails the whole read.
         */
        @FromJson
        fun fromJson(value: String): LocalDateTime = LocalDateTime.parse(value, format)
    }

    companion object {
        /**
         * The code of the synthetic no-network response, for callers to compare with
         * response.code().
         */
        const val NO_NETWORK = 666
    }
}
