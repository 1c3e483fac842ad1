/*
 * Maps a JSON user record; a missing type falls back to AuthorType.unknown, while id and the text
 * fields may be null.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
internal data class UserApi(
    @Json(name = "id")
    val id: Long?,
    @Json(name = "type")
    val type: AuthorType = AuthorType.unknown,
    @Json(name = "displayName")
    val displayName: String?,
    @Json(name = "initials")
    val initials: String?,
    @Json(name = "photo")
    val photo: String?

)
