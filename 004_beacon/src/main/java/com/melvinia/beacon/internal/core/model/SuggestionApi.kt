/*
 * Moshi-annotated model of one suggestion, with each field bound to the JSON key of the same name;
 * id defaults to null and the other fields to empty strings.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class SuggestionApi(
    @Json(name = "id")
    val id: String? = null,
    @Json(name = "name")
    val name: String? = "",
    @Json(name = "url")
    val url: String? = "",
    @Json(name = "preview")
    val preview: String? = "",
    @Json(name = "text")
    val text: String? = ""
)
