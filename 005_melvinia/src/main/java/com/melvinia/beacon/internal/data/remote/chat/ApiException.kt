/*
 * Wraps an ErrorApi as a throwable so callers can branch on its HTTP status, checking for 401 or
 * 404.
 */
package com.melvinia.beacon.internal.data.remote.chat

internal class ApiException(private val error: ErrorApi) : Throwable() {

    override fun toString() = "##### $error #####"

    fun isUnauthorized() = error.status == 401

    fun isNotFound() = error.status == 404
}
