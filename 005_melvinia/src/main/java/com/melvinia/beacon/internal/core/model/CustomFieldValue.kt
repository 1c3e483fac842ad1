/*
 * Pairs a custom field's integer id with its text value.
 */
package com.melvinia.beacon.internal.core.model

data class CustomFieldValue(
    val id: Int,
    val value: String
)
