/*
 * Builder extensions that set connect, read and write timeouts to 240 seconds when isDebug is true
 * and to 30 seconds otherwise. They also add full body HTTP logging only in debug, and both return
 * the same builder so calls can be chained.
 */
package com.melvinia.beacon.utils

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal fun OkHttpClient.Builder.applyDefaultTimeouts(isDebug: Boolean) = apply {
  val connectValue =
    if (isDebug) 240L else 30L
  val readWriteValue =
    if (isDebug) 240L else 30L
  connectTimeout(connectValue, TimeUnit.SECONDS)
  readTimeout(readWriteValue, TimeUnit.SECONDS)
  writeTimeout(readWriteValue, TimeUnit.SECONDS)
}

internal fun OkHttpClient.Builder.addLoggingInterceptors(isDebug: Boolean) = apply {
  if (isDebug) {
    val loggingInterceptor = HttpLoggingInterceptor().apply {
      setLevel(HttpLoggingInterceptor.Level.BODY)
    }
    addInterceptor(loggingInterceptor)
  }
}
