/*
 * Sets the User-Agent of each request from the app id, a device and SDK description fixed at
 * construction, and the stored company name reduced to ASCII. The app id and company name are read
 * from the datastore on every request, so changes take effect without a new interceptor.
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

    private val userAgent = "Android/${sdkInformation.versionName()} (${deviceInformation.brand()}; ${
        deviceInformation.model()
    }; Android ${deviceInformation.osVersion()})"

    private fun getAsciiCompanyName(): String {
        val companyName = datastore.getCompanyName() ?: ""

        // Decompose accented characters, then drop everything outside ASCII
        val string = Normalizer.normalize(companyName, Normalizer.Form.NFD)
        val pattern = "[^\\x00-\\x7F]".toRegex()
        return pattern.replace(string, "")
    }

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain != null) {
            val request = chain.request()
            val companyName = getAsciiCompanyName()

            // The parts are joined by single spaces, so an empty company name leaves a trailing
            // space.
            val fullUserAgent = "${datastore.appId} $userAgent $companyName"
            return chain.proceed(request.newBuilder()
                .header(USER_AGENT_HEADER, fullUserAgent)
                .build())
        } else {
            throw RuntimeException("Interceptor.chain is null")
        }
    }

    companion object {
        const val USER_AGENT_HEADER = "User-Agent"
    }
}
