/*
 * Stamps each outgoing request with the datastore's install id under the Beacon-Device-ID header,
 * then passes the rebuilt request down the chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {
    private val deviceIdHeader = "Beacon-Device-ID"

    override fun intercept(chain: Interceptor.Chain?): Response {
        // A null chain throws a RuntimeException instead of proceeding.
        chain?.let {
            val request = it.request()
                .newBuilder()
                .header(deviceIdHeader, datastore.installId)
                .build()
            return it.proceed(request)
        } ?: throw(RuntimeException("Interceptor.chain is null"))
    }
}
