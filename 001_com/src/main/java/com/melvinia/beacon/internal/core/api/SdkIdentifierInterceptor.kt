/*
 * Adds headers naming the SDK origin and its release version to each request, then hands the
 * rebuilt request on.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.util.SDKInformation
import okhttp3.Interceptor
import okhttp3.Response

internal class SdkIdentifierInterceptor(private val sdkInformation: SDKInformation) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): Response {
        // header() replaces any value already set under the same name; a null chain throws a
        // RuntimeException.
        chain?.let {
            val request = it.request()
                .newBuilder()
                .header("Melvinia-Origin", "Beacon-Android")
                .header("Melvinia-Release", sdkInformation.versionName())
                .build()
            return it.proceed(request)
        } ?: throw(RuntimeException("Interceptor.chain is null"))
    }

    companion object
}
