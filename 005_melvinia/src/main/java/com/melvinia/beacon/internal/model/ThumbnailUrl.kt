/*
 * Immutable holder of three non-null strings: small, med and large.
 */
package com.melvinia.beacon.internal.model

internal data class ThumbnailUrl(
    val small: String,
    val med: String,
    val large: String
)
