/*
 * Configures an OkHttp client builder with fixed timeouts and a body-level logging interceptor.
 * defaultTimeouts sets connect, read and write timeouts of 30 seconds each, or 240 seconds each
 * when debugTimeouts is true. Both helpers return the builder, so they can be chained.
 */
package com.melvinia.beacon.internal.core.extensions

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

const val CONNECT_TIMEOUT = 30L
const val READ_WRITE_TIMEOUT = 30L
const val DEBUG_CONNECT_TIMEOUT = 240L
const val DEBUG_READ_WRITE_TIMEOUT = 240L

internal fun OkHttpClient.Builder.defaultTimeouts(debugTimeouts: Boolean): OkHttpClient.Builder {
    val connectTimeouts = if (debugTimeouts) {
        DEBUG_CONNECT_TIMEOUT
    } else {
        CONNECT_TIMEOUT
    }

    val readWriteTimeouts = if (debugTimeouts) {
        DEBUG_READ_WRITE_TIMEOUT
    } else {
        READ_WRITE_TIMEOUT
    }

    connectTimeout(connectTimeouts, TimeUnit.SECONDS)
    readTimeout(readWriteTimeouts, TimeUnit.SECONDS)
    return writeTimeout(readWriteTimeouts, TimeUnit.SECONDS)
}

internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    val loggingInterceptor = HttpLoggingInterceptor()
    // BODY level logs request and response lines, headers and full bodies.
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
    return addInterceptor(loggingInterceptor)
}
