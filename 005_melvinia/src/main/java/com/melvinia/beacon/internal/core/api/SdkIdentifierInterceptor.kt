/*
 * Tags every outgoing request with two headers: a fixed origin value and the SDK's version name.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.util.SDKInformation

import okhttp3.Interceptor
import okhttp3.Response

internal class SdkIdentifierInterceptor(
    private val sdkInformation: SDKInformation
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain != null) {
            // Both headers replace any value of the same name already on the request. The version
            // name is read from sdkInformation on each call.
            return chain.proceed(
                chain.request().newBuilder()
                    .header(HEADER_ORIGIN, ORIGIN)
                    .header(HEADER_RELEASE, sdkInformation.versionName())
                    .build()
            )
        } else {
            throw RuntimeException("Interceptor.chain is null")
        }
    }

    companion object {
        const val HEADER_ORIGIN = "Melvinia-Origin"
        const val HEADER_RELEASE = "Melvinia-Release"
        const val ORIGIN = "Beacon-Android"
    }
}
