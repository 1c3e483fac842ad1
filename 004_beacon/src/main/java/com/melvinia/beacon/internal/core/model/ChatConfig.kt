/*
 * Four chat feature flags, each false unless the constructor is given another value.
 */
package com.melvinia.beacon.internal.core.model

internal data class ChatConfig(
    val customFieldsEnabled: Boolean = false,
    val emailTranscriptEnabled: Boolean = false,
    val ratingsEnabled: Boolean = false,
    val requireEmail: Boolean = false
)
