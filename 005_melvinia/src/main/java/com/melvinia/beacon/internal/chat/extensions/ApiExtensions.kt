/*
 * Unwraps a Retrofit response to its body; when the call failed or returned no body, it parses the
 * error response and throws it as an ApiException.
 */
package com.melvinia.beacon.internal.chat.extensions

import com.melvinia.beacon.internal.chat.api.ApiException
import com.melvinia.beacon.internal.chat.api.ErrorApiParser
import retrofit2.Response

internal fun <T> Response<T>.getOrThrow(): T {
    return if (isSuccessful && body() != null) {
        body()!!
    } else {
        val error = ErrorApiParser.parse(this)
        throw ApiException(error)
    }
}
