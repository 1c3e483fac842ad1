/*
 * JSON request body that registers a push token; the platform defaults to "android".
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class RegisterPushTokenRequestBodyApi(
    @Json(name = "token")
    val token: String,
    @Json(name = "platform")
    val platform: String = "android"
)
