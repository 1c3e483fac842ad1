/*
 * Describes who created a previous message, and isSelf is a case-sensitive exact match of type
 * against "self".
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconPreviousMessageCreatedBy(
    val type: String,
    val name: String,
    val initials: String,
    val image: String?
) {

    fun isSelf() = "self" == type
}
