/*
 * Adds a Beacon-Device-ID header to each outgoing request and then passes the request on down the
 * chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {

    private val headerKey = "Beacon-Device-ID"

    /**
     * The install id is read from the datastore on every request, so a changed id is used without
     * rebuilding the client. header() replaces any existing value, and a null chain throws.
     */
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (null != chain) {
            val originalRequest = chain.request()
            val requestWithUserAgent = originalRequest.newBuilder()
                .header(headerKey, datastore.getInstallId())
                .build()
            return chain.proceed(requestWithUserAgent)
        }

        throw RuntimeException("Interceptor.chain is null")
    }
}
