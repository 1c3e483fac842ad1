/*
 * An OkHttp interceptor that sets the User-Agent header on every outgoing request to a fixed SDK
 * tag plus the device's Android release, then passes the rebuilt request on down the chain.
 */
package com.melvinia.beacon.internal.core.api

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    private val userAgentKey = "User-Agent"
    private val userAgentValue = "SDK0.0.9/Android${Build.VERSION.RELEASE}"

    override fun intercept(chain: Interceptor.Chain?): Response {
        // With no chain there is nothing to proceed with, so the call throws instead of returning
        // a response.
        if (chain != null) {
            val request = chain.request()
                .newBuilder()
                .header(userAgentKey, userAgentValue)
                .build()

            return chain.proceed(request)!!
        }
        throw RuntimeException("Interceptor.chain is null")
    }
}
