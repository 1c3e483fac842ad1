package com.melvinia.beacon.internal.core.model

/**
 * The special attributes as they are stored: truncated, or null where a value was refused.
 */
data class SpecialUserAttributesCheckResult(
    val validCompany: String?,
    val validJobTitle: String?,
    val validAvatarURL: String?
)
