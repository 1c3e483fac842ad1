/*
 * Stamps every outgoing request with the stored install id under a device id header.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore

import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(
    private val datastore: BeaconDatastore
) : Interceptor {

    private val headerName = "Beacon-Device-ID"

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain != null) {
            // header() replaces any existing value of this name instead of adding a second one. A
            // null chain raises RuntimeException.
            return chain.proceed(chain.request().newBuilder()
                .header(headerName, datastore.installId)
                .build())
        } else {
            throw RuntimeException("Interceptor.chain is null")
        }
    }
}
