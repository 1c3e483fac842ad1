@file:JvmName("ApiErrorHandlerKt")

package com.melvinia.beacon.internal.data.remote.chat

import retrofit2.Response

internal fun <T> Response<T>.getOrThrow(): T {
    if (isSuccessful) {
        // A 204 carries no body, so Unit stands in for T.
        if (code() == 204) return Unit as T
        val body = body()
        if (body != null) return body
    }
    // A successful response with a null body also throws, not only HTTP failures.
    throw ChatApiThrowable(ApiErrorHandler.parseError(this))
}
