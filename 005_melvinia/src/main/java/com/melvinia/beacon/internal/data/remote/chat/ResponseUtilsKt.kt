package com.melvinia.beacon.internal.data.remote.chat

import retrofit2.Response

/**
 * Throws ApiException on a failure status, and on a non-204 success with no body.
 */
internal fun <T> Response<T>.getOrThrow(): T = if (isSuccessful) {
    if (code() == 204) {
        // No Content: there is no body, so Unit stands in for it
        Unit as T
    } else {
        this.body() ?: throw ApiException(ApiErrorParser.instance.parseError(this))
    }
} else {
    throw ApiException(ApiErrorParser.instance.parseError(this))
}
