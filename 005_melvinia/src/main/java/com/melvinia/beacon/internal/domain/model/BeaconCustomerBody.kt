/*
 * Customer profile payload: name and attributes must be passed, and the other three fields default
 * to null.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconCustomerBody(
    val name: String?,
    val company: String? = null,
    val jobTitle: String? = null,
    val avatar: String? = null,
    val attributes: Map<String, String>
)
