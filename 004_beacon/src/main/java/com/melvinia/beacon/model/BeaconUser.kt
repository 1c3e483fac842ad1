/*
 * Describes a user; email and attributes are required, and name may be null.
 */
package com.melvinia.beacon.model

data class BeaconUser(
    val name: String?,
    val email: String,
    val company: String? = null,
    val jobTitle: String? = null,
    val avatar: String? = null,
    val attributes: Map<String, String>
)
