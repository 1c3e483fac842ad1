package com.melvinia.beacon.internal.core.api.cookies

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The cookie interceptor for Beacon calls
 * It'll see whether we hold local cookies or not
 * It'll populate the already known cookies or nothing
 *
 * @param cookieDatastore reference to our cookies datastore
 */
internal class DocsCookieInterceptor(private val cookieDatastore: CookieDatastore) : Interceptor {

    private val cookieKey = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Until the datastore reports initialized, requests go out unchanged. After that, the
        // stored cookie string replaces any Cookie header the request already carried.
        val newRequest = if (cookieDatastore.getInitialized()) {
            val requestWithDocsCookies = originalRequest.newBuilder()
                .header(cookieKey, cookieDatastore.getCookie())
                .build()

            chain.proceed(requestWithDocsCookies)
        } else {
            chain.proceed(originalRequest)
        }

        return newRequest
    }
}
