/*
 * Holds optional Beacon configuration overrides as an immutable data class; every nullable field
 * defaults to null, and @JvmOverloads generates Java constructors that omit trailing arguments.
 */
package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi

data class BeaconConfigOverrides @JvmOverloads constructor(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val contactForm: ContactFormConfigApi? = null,
    val color: String? = null,
    val focusMode: FocusMode? = null,
    /**
     * Whether previous messages are enabled; defaults to true.
     */
    val enablePreviousMessages: Boolean = true
)
