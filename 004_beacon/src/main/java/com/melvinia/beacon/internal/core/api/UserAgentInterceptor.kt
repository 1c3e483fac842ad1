/*
 * Stamps each outgoing request with a fixed User-Agent made from an SDK label and the device's
 * Android release, replacing any User-Agent header already set.
 */
package com.melvinia.beacon.internal.core.api

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor : Interceptor {

    private val userAgentKey = "User-Agent"
    private val userAgentValue = "SDK0.1.5/Android${Build.VERSION.RELEASE}"

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) throw RuntimeException("Interceptor.chain is null")

        val requestWithUserAgent = chain.request().newBuilder()
                .header(userAgentKey, userAgentValue)
                .build()

        return chain.proceed(requestWithUserAgent)!!
    }
}
