/*
 * Holds an error payload from the chat API, with a validity check.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class ErrorApi(
    @Json(name = "status") val status: Int,
    @Json(name = "message") val message: String?,
    @Json(name = "logRef") val logRef: String? = ""
) {
    /**
     * Re-evaluated on every read; a status of 0 or a null message makes it false.
     */
    val isValid
        get() = status != 0 && message != null
}
