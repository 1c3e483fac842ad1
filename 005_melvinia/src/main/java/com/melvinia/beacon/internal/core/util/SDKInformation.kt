package com.melvinia.beacon.internal.core.util

/**
 * The SDK's version, as the request headers send it.
 */
internal interface SDKInformation {
    fun versionName(): String
}
