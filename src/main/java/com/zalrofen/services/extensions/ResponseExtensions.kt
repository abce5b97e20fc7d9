/*
 * Helpers for Retrofit responses: parse the error body into a model, and turn an unsuccessful
 * response into an Rx error.
 */
package com.zalrofen.services.extensions

import com.squareup.moshi.Moshi
import com.zalrofen.models.Error
import io.reactivex.Single
import retrofit2.HttpException
import retrofit2.Response

internal class ErrorList(val errors: List<Error>? = null)

// reads the error body without consuming it, so it can be parsed more than once
private fun Response<*>.errorText(): String? = errorBody()?.source()?.let {
    /**
     * Loads the whole body into the buffer; reading a clone leaves that buffer unread for later
     * calls.
     */
    it.request(Long.MAX_VALUE)
    it.buffer.clone().readUtf8()
}

/**
 * Null when there is no error body or it does not parse as clazz.
 */
fun <M> Response<*>.getModel(moshi: Moshi, clazz: Class<M>): M? =
    errorText()?.let { runCatching { moshi.adapter(clazz).fromJson(it) }.getOrNull() }

fun Response<*>.getErrors(moshi: Moshi): List<Error>? = getModel(moshi, ErrorList::class.java)?.errors

/**
 * The error is an HttpException that holds the response.
 */
fun <T> Single<Response<T>>.throwIfUnsuccessful(): Single<Response<T>> =
    flatMap { if (it.isSuccessful) Single.just(it) else Single.error(HttpException(it)) }
