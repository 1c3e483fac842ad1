/*
 * Adds a fixed User-Agent header, built from the SDK version and the Android release, to every
 * request passing through the OkHttp chain.
 */
package com.melvinia.beacon.internal.core.api

import android.os.Build
import com.melvinia.beacon.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor : Interceptor {

  private val userAgentKey = "User-Agent"
  /**
   * For example, SDK version 1.0 on Android 9 yields SDK1.0/Android9.
   */
  private val userAgentValue = "SDK${BuildConfig.VERSION_NAME}/Android" + Build.VERSION.RELEASE

  override fun intercept(chain: Interceptor.Chain?): Response {
    if (chain != null) {

      val originalRequest = chain.request()

      val requestWithUserAgent = originalRequest.newBuilder()
          .header(userAgentKey, userAgentValue)
          .build()

      return chain.proceed(requestWithUserAgent)!!
    } else {
      throw RuntimeException("Interceptor.chain is null")
    }
  }
}
