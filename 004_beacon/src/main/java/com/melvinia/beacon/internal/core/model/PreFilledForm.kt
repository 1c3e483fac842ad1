/*
 * Holds form text that defaults to empty, plus custom field values keyed by integer.
 */
package com.melvinia.beacon.internal.core.model

internal data class PreFilledForm(
        val name: String = "",
        val subject: String = "",
        val message: String = "",
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
)
