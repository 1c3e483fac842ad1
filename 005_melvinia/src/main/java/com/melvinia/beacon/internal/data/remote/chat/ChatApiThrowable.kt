/*
 * Carries a parsed ErrorApi as a Throwable, with predicates testing its status against common HTTP
 * codes; status 0 marks an unknown error, which ApiErrorHandler returns when there is no response.
 */
package com.melvinia.beacon.internal.data.remote.chat

internal class ChatApiThrowable(val error: ErrorApi) : Throwable() {

    override fun toString(): String {
        return "##### $error #####"
    }

    fun isBadRequest() = error.status == 400
    fun isUnauthorized() = error.status == 401
    fun isForbidden() = error.status == 403
    fun isMissing() = error.status == 404
    fun isConflict() = error.status == 409
    fun isUnprocessableEntityError() = error.status == 422
    fun isTooManyRequests() = error.status == 429
    fun isServer() = error.status == 500
    fun isUnknown() = error.status == 0
}
