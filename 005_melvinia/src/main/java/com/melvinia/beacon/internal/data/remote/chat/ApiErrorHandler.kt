/*
 * Turns a failed Retrofit response into an ErrorApi by parsing its error body as JSON, falling
 * back to the HTTP status code and message when parsing gives nothing valid or throws.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.a.a.c.Parsing
import retrofit2.Response
import timber.log.Timber

internal object ApiErrorHandler {
    private val unknownErrorApi = ErrorApi(0, "Unknown error")
    private val invalidErrorApi = ErrorApi(0, null)
    private val parser = Parsing.create(of = ErrorApi::class.java)

    fun parseError(response: Response<*>?): ErrorApi {
        if (response == null) return unknownErrorApi

        return try {
            // With no error body an empty JSON object is parsed, so parsing still runs and isValid
            // decides between the parsed error and the fallback.
            val json = response.errorBody()?.string() ?: "{}"
            val errorResponse = parser.parse(json = json) ?: invalidErrorApi

            if (errorResponse.isValid()) errorResponse
            else ErrorApi(status = response.code(), message = response.message())
        } catch (e: Exception) {
            Timber.d(e, "Error parsing the Api Error")
            ErrorApi(status = response.code(), message = response.message())
        }
    }
}
