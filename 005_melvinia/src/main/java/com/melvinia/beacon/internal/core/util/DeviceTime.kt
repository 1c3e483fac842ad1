package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

/**
 * The clock the caches measure their age by.
 */
internal interface DeviceTime {
    fun getNow(): LocalDateTime
}

internal class AndroidDeviceTime : DeviceTime {
    override fun getNow(): LocalDateTime = LocalDateTime.now()
}
