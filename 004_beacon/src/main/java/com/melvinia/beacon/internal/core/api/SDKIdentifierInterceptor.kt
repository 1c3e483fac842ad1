/*
 * Marks each outgoing request with origin and release headers that identify this Android SDK, then
 * forwards it.
 */
package com.melvinia.beacon.internal.core.api

import okhttp3.Interceptor
import okhttp3.Response

internal class SDKIdentifierInterceptor : Interceptor {

    companion object {
        private const val originHeaderKey = "Melvinia-Origin"
        private const val originHeaderValue = "Beacon-Android"
        private const val releaseHeaderKey = "Melvinia-Release"
    }

    /**
     * header() replaces any values with the same names, so these fixed values always win over
     * earlier ones. A null chain throws a RuntimeException instead of continuing.
     */
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (null != chain) {
            val originalRequest = chain.request()
            val requestWithUserAgent = originalRequest.newBuilder()
                .header(originHeaderKey, originHeaderValue)
                .header(releaseHeaderKey, "2.1.2")
                .build()
            return chain.proceed(requestWithUserAgent)
        }

        throw RuntimeException("Interceptor.chain is null")
    }
}
