/*
 * JSON body for rateChat: an integer rating code plus comments, which may be null.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class ChatRatingRequestBodyApi(
    @Json(name = "comments") val comments: String?,
    @Json(name = "code") val code: Int
)
