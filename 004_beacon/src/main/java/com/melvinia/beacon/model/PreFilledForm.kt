/*
 * Holds values to pre-fill a form, with every field defaulting to empty.
 */
package com.melvinia.beacon.model

data class PreFilledForm @JvmOverloads constructor(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: MutableMap<Int, String> = mutableMapOf(),
    val attachments: List<String> = emptyList(),
    val email: String = ""
)
