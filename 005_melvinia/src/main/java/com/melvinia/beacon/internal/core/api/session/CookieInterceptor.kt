/*
 * Adds a Cookie header holding the stored user name to each request while the session preferences
 * report a logged-in user, and otherwise sends the request unchanged.
 */
package com.melvinia.beacon.internal.core.api.session

import okhttp3.Interceptor
import okhttp3.Response

internal class CookieInterceptor(
    private val cookieDatastore: SessionPreferences
) : Interceptor {

  private val cookieHeaderName = "Cookie"

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()

    // The login state is read on every request, so a login or logout applies from the next call.
    val response = if (cookieDatastore.isLoggedIn) {
      // header() replaces any Cookie value already on the request instead of adding a second one.
      chain.proceed(
          request
              .newBuilder()
              .header(cookieHeaderName, cookieDatastore.userName)
              .build()
      )
    } else {
      chain.proceed(
          request
      )
    }
    return response
  }
}
