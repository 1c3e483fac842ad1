/*
 * Assembles an OkHttpClient from optional parts set through chained with* calls: a cache, four
 * header-adding interceptors, logging and a timeout mode. Nothing is built until build(), which
 * applies whatever has been set so far and leaves out any interceptor that was never set. Each
 * build() makes a new client from the current settings, so later with* calls do not change clients
 * already built.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.api.session.CookieInterceptor
import com.melvinia.beacon.utils.addLoggingInterceptors
import com.melvinia.beacon.utils.applyDefaultTimeouts

import okhttp3.Cache
import okhttp3.OkHttpClient

internal class BeaconHttpClientBuilder {
    private var cache: Cache? = null
    private var cookieInterceptor: CookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var sdkIdentifierInterceptor: SdkIdentifierInterceptor? = null
    private var loggingEnabled: Boolean = false
    private var debugTimeouts: Boolean = false

    private fun buildClient(): OkHttpClient {
        // The debug flag is handed to applyDefaultTimeouts before anything else is added.
        val clientBuilder = OkHttpClient.Builder().applyDefaultTimeouts(debugTimeouts)

        cache?.let {
            clientBuilder.cache(it)
        }

        // OkHttp runs application interceptors in the order they are added, so a request passes
        // user agent, device id, cookie, then SDK identifier. A later interceptor that sets the
        // same header name overwrites the earlier value.
        userAgentInterceptor?.let {
            clientBuilder.addInterceptor(it)
        }

        deviceIdInterceptor?.let {
            clientBuilder.addInterceptor(it)
        }

        cookieInterceptor?.let {
            clientBuilder.addInterceptor(it)
        }

        sdkIdentifierInterceptor?.let {
            clientBuilder.addInterceptor(it)
        }

        // Logging is added after the four interceptors, so anything it registers sits behind them
        // in the chain.
        return clientBuilder
            .addLoggingInterceptors(loggingEnabled)
            .build()
    }

    fun withCookieInterceptor(cookieInterceptor: CookieInterceptor): BeaconHttpClientBuilder {
        this.cookieInterceptor = cookieInterceptor
        return this
    }

    fun withUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor): BeaconHttpClientBuilder {
        this.userAgentInterceptor = userAgentInterceptor
        return this
    }

    fun withSdkIdentifierInterceptor(sdkIdentifierInterceptor: SdkIdentifierInterceptor): BeaconHttpClientBuilder {
        this.sdkIdentifierInterceptor = sdkIdentifierInterceptor
        return this
    }

    fun withDeviceIdInterceptor(deviceIdInterceptor: DeviceIdInterceptor): BeaconHttpClientBuilder {
        this.deviceIdInterceptor = deviceIdInterceptor
        return this
    }

    fun withLogging(loggingEnabled: Boolean): BeaconHttpClientBuilder {
        this.loggingEnabled = loggingEnabled
        return this
    }

    fun withDebugTimeouts(debugTimeouts: Boolean): BeaconHttpClientBuilder {
        this.debugTimeouts = debugTimeouts
        return this
    }

    fun build(): OkHttpClient {
        return buildClient()
    }
}
