/*
 * Bundles optional Beacon settings into one value; every field is nullable and defaults to null
 * when omitted.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val contactForm: BeaconContactForm? = null,
    val color: String? = null,
)
