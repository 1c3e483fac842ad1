/*
 * Builds the OkHttp client for Beacon calls from options set by the chained with* calls, each of
 * which returns this builder. build reads the builder's current state and makes a new client, so
 * options left unset are simply skipped. Timeouts are applied first, then logging if enabled, then
 * the cache. The header interceptors are added last, in a fixed order.
 */
package com.melvinia.beacon.internal.core.api

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import okhttp3.Cache
import okhttp3.OkHttpClient

internal class BeaconOkHttpClientBuilder {

    /**
     * This is 10 MiB, which is 10 * 1024 * 1024 = 10,485,760 bytes; it is used as the size limit
     * by createCache.
     */
    private val cacheSize = 10 * 1024 * 1024L

    private var cache: Cache? = null
    private var cookieInterceptor: DocsCookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var sDKIdentifierInterceptor: SDKIdentifierInterceptor? = null
    private var logsEnabled: Boolean = false
    private var debugTimeouts: Boolean = false

    /**
     * Passing null clears any cache set earlier, and build then sets no cache on the client.
     */
    fun withCache(cache: Cache?) = apply {
        this.cache = cache
    }

    fun withCookieInterceptor(cookieInterceptor: DocsCookieInterceptor) = apply {
        this.cookieInterceptor = cookieInterceptor
    }

    fun withUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor) = apply {
        this.userAgentInterceptor = userAgentInterceptor
    }

    fun withSDKIdentifierInterceptor(sdkIdentifierInterceptor: SDKIdentifierInterceptor) = apply {
        this.sDKIdentifierInterceptor = sdkIdentifierInterceptor
    }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor) = apply {
        this.deviceIdInterceptor = interceptor
    }

    private fun createCache(context: Context) = Cache(context.cacheDir, cacheSize)

    fun withLogsEnabled(logsEnabled: Boolean) = apply {
        this.logsEnabled = logsEnabled
    }

    fun withDebugTimeouts(debugTimeouts: Boolean) = apply {
        this.debugTimeouts = debugTimeouts
    }

    /**
     * Each call makes a separate client from the builder's state at that moment, so options set
     * later do not affect clients already built.
     */
    fun build(): OkHttpClient {
        return createOkHttpClient()
    }

    private fun createOkHttpClient(): OkHttpClient {

        // The debug flag only picks which timeouts the shared extension sets; that flag has to be
        // set before build is called.
        val okBuilder = OkHttpClient.Builder().defaultTimeouts(debugTimeouts)

        if (logsEnabled) {
            okBuilder.addLoggingInterceptors()
        }

        cache?.let {
            okBuilder.cache(it)
        }

        // OkHttp runs application interceptors in the order they are added: user agent, device id,
        // cookie, then SDK identifier. Each one is added only if its with* call was made.
        userAgentInterceptor?.let {
            okBuilder.addInterceptor(it)
        }

        deviceIdInterceptor?.let {
            okBuilder.addInterceptor(it)
        }

        cookieInterceptor?.let {
            okBuilder.addInterceptor(it)
        }

        sDKIdentifierInterceptor?.let {
            okBuilder.addInterceptor(it)
        }

        return okBuilder.build()
    }
}
