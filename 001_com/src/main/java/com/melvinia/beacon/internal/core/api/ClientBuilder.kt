package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.sdk.core.network.OkHttpConfigurer
import com.melvinia.beacon.internal.core.api.cookie.CookieInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Helper class to build an OkHttpClient that is configured automatically to perform requests for a Beacon
 */
internal class ClientBuilder {

    /**
     * All optional: null means the interceptor is not added, and each with call replaces any
     * earlier value.
     */
    private var cookieInterceptor: CookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var sdkIdentifierInterceptor: SdkIdentifierInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var cache: Cache? = null
    private var loggingEnabled = false
    private var tlsEnabled = false

    /**
     * Adds a cookie interceptor to the client.
     */
    fun withCookieInterceptor(cookieInterceptor: CookieInterceptor): ClientBuilder {
        this.cookieInterceptor = cookieInterceptor
        return this
    }

    /**
     * Adds a user agent interceptor to the client.
     */
    fun withUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor): ClientBuilder {
        this.userAgentInterceptor = userAgentInterceptor
        return this
    }

    /**
     * Adds a SDK identifier interceptor from melvinia
     */
    fun withSdkIdentifierInterceptor(sdkIdentifierInterceptor: SdkIdentifierInterceptor): ClientBuilder {
        this.sdkIdentifierInterceptor = sdkIdentifierInterceptor
        return this
    }

    /**
     * Adds a device id interceptor to the client.
     */
    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor): ClientBuilder {
        this.deviceIdInterceptor = interceptor
        return this
    }

    /**
     * Adds logging to the client, if enabled.
     */
    fun withLogging(enabled: Boolean): ClientBuilder {
        this.loggingEnabled = enabled

        return this
    }

    /**
     * Adds TLS enforcement to the client, if enabled.
     */
    fun withTls(enabled: Boolean): ClientBuilder {
        this.tlsEnabled = enabled

        return this
    }

    /**
     * Builds a new instance of the client.
     */
    fun build(): OkHttpClient {
        // Every build starts a fresh builder, so one ClientBuilder can produce several clients
        // from its current settings.
        var builder = OkHttpClient.Builder()

        // TLS is applied first, and the returned builder is used from here on.
        builder = OkHttpConfigurer.applyTls(builder, tlsEnabled)

        if (cache != null) {
            builder.cache(cache!!)
        }

        // OkHttp runs application interceptors in the order added: user agent, device id, cookie,
        // then SDK identifier.
        if (userAgentInterceptor != null) {
            builder.addInterceptor(userAgentInterceptor!!)
        }

        if (deviceIdInterceptor != null) {
            builder.addInterceptor(deviceIdInterceptor!!)
        }

        if (cookieInterceptor != null) {
            builder.addInterceptor(cookieInterceptor!!)
        }

        if (sdkIdentifierInterceptor != null) {
            builder.addInterceptor(sdkIdentifierInterceptor!!)
        }

        // Logging is configured after the header interceptors, so anything it adds runs after them
        // and can see their headers.
        builder = OkHttpConfigurer.applyLogging(builder, loggingEnabled)

        return builder.build()
    }
}
