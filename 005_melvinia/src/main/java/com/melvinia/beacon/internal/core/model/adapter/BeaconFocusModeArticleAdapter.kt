/*
 * Moshi adapter that maps FocusMode to and from its JSON string form. fromJson and toJson use the
 * same companion constants, so any value written by toJson reads back as the same enum.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BeaconFocusModeArticleAdapter {

    @FromJson
    fun fromJson(json: String): FocusMode {
        // Any string not matched exactly (including a different letter case) decodes to NEUTRAL
        // instead of failing the parse.
        return when (json) {
            selfServiceJSON -> FocusMode.SELF_SERVICE
            neutralJSON -> FocusMode.NEUTRAL
            askFirstJSON -> FocusMode.ASK_FIRST
            else -> FocusMode.NEUTRAL
        }
    }

    @ToJson
    fun toJson(value: FocusMode): String {
        return when (value) {
            FocusMode.SELF_SERVICE -> selfServiceJSON
            FocusMode.NEUTRAL -> neutralJSON
            FocusMode.ASK_FIRST -> askFirstJSON
        }
    }

    companion object {
        const val selfServiceJSON = "selfService"
        const val neutralJSON = "neutral"
        const val askFirstJSON = "askFirst"
    }
}
