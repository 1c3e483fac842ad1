/*
 * Moshi adapter that maps FocusMode to and from the camel-case JSON strings kept in the companion
 * constants; Moshi calls fromJson when reading and toJson when writing.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class BeaconFocusModeArticleAdapter {
    @FromJson
    fun fromJson(json: String): FocusMode {
        // Matching is exact, so any unrecognised string, such as "SelfService", falls back to
        // NEUTRAL instead of failing the parse.
        return when (json) {
            selfServiceJSON -> FocusMode.SELF_SERVICE
            neutralJSON -> FocusMode.NEUTRAL
            askFirstJSON -> FocusMode.ASK_FIRST
            else -> FocusMode.NEUTRAL
        }
    }

    @ToJson
    fun toJson(focusMode: FocusMode): String {
        return when (focusMode) {
            FocusMode.SELF_SERVICE -> selfServiceJSON
            FocusMode.NEUTRAL -> neutralJSON
            FocusMode.ASK_FIRST -> askFirstJSON
        }
    }

    companion object {
        internal const val selfServiceJSON = "selfService"
        internal const val neutralJSON = "neutral"
        internal const val askFirstJSON = "askFirst"
    }
}
