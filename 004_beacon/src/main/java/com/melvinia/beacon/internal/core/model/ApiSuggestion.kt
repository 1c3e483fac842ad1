/*
 * Suggestion fields as received; all are nullable, and all but id default to empty text.
 */
package com.melvinia.beacon.internal.core.model

internal data class ApiSuggestion(
    val id: String? = null,
    val name: String? = "",
    val url: String? = "",
    val preview: String? = "",
    val text: String? = ""
)
