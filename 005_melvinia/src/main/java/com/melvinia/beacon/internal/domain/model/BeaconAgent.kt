/*
 * Serializable agent record mapped from JSON, where id, name and image are nullable and initials
 * is required.
 */
package com.melvinia.beacon.internal.domain.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import java.io.Serializable

@Keep
data class BeaconAgent(
    @Json(name = "id")
    val id: Int?,

    @Json(name = "name")
    val name: String?,

    @Json(name = "initials")
    val initials: String,

    @Json(name = "image")
    val image: String?
) : Serializable
