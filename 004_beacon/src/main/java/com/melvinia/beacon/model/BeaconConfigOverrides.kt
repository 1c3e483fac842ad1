package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi

/**
 * Beacon configuration overrides object
 */
data class BeaconConfigOverrides @JvmOverloads constructor(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val contactForm: ContactFormConfigApi? = null,
    val color: String? = null,
    val focusMode: FocusMode? = null
)
