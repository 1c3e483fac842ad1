/*
 * Describes an author; only id and photo may be null.
 */
package com.melvinia.beacon.internal.model

internal data class Author(
    val id: Int?,
    val displayName: String,
    val type: String,
    val photo: String?,
    val title: String
)
