/*
 * Holds small, med and large thumbnail URL strings, each empty by default.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ThumbnailUrl(
    val small: String = "",
    val med: String = "",
    val large: String = ""
)
