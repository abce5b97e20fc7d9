package com.zalrofen.models

/** Outcome of one request; `type` tells which (1 login ... 17 restaurant detail), `statusCode` is the HTTP code. */
class ServerResponse(
    successful: Boolean,
    message: String,
    requestType: Int,
    val statusCode: Int? = null
) {
    /**
     * Typed nullable, but always set from the non-null constructor argument.
     */
    val isSuccessful: Boolean? = successful
    val reason: String? = message
    val type: Int = requestType
}
