/*
 * Sets a User-Agent made of the app id, a device and SDK description fixed at construction, and
 * the company name, which is re-read from the datastore and stripped to ASCII on every request.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
    private val datastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    sdkInformation: SDKInformation
) : Interceptor {
    private val deviceUserAgent = "Android/${sdkInformation.versionName()} " +
        "(${deviceInformation.brand()}; ${deviceInformation.model()}; Android ${deviceInformation.osVersion()})"

    // Company name reduced to ASCII characters after decomposing accents
    private val sanitizedCompanyName: String
        get() {
            val companyName = datastore.companyName
            return if (companyName != null) {
                // NFD splits an accented letter into its base letter and a combining mark, so
                // dropping non-ASCII characters keeps the base, turning é into e.
                val normalized = Normalizer.normalize(companyName, Normalizer.Form.NFD)

                "[^\\x00-\\x7F]".toRegex().replace(normalized, "")
            } else {
                ""
            }
        }

    override fun intercept(chain: Interceptor.Chain?): Response {
        chain?.let {
            val request = it.request()
            val userAgent = sanitizedCompanyName
            // With no company name the last part is empty, leaving a trailing space.
            val fullAgent = "${datastore.appId} $deviceUserAgent $userAgent"

            val newRequest = request.newBuilder()
                .header("User-Agent", fullAgent)
                .build()

            return it.proceed(newRequest)
        } ?: throw(RuntimeException("Interceptor.chain is null"))
    }

    companion object
}
