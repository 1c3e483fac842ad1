/*
 * Holds the chat flags that Moshi reads from JSON; each defaults to false, so ChatConfigApi() with
 * no arguments turns every one off.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ChatConfigApi(
    @Json(name = "customFieldsEnabled")
    val customFieldsEnabled: Boolean = false,
    @Json(name = "emailTranscriptEnabled")
    val emailTranscriptEnabled: Boolean = false,
    @Json(name = "ratingsEnabled")
    val ratingsEnabled: Boolean = false,
    @Json(name = "requireEmail")
    val requireEmail: Boolean = false
)
