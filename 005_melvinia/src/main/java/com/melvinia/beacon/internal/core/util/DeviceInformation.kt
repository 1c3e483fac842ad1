package com.melvinia.beacon.internal.core.util

/**
 * The device as the User-Agent header describes it.
 */
internal interface DeviceInformation {
    fun brand(): String
    fun model(): String
    fun osVersion(): String
}
