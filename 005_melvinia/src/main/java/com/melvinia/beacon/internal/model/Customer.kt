/*
 * Immutable customer record; photo is the only nullable field, all others required.
 */
package com.melvinia.beacon.internal.model

internal data class Customer(
    val id: Int,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val type: String,
    val deviceId: String,
    val photo: String?,
    val title: String
)
