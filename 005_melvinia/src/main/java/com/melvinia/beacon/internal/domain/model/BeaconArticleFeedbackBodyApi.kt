/*
 * Holds a single article rating, which Moshi serializes as lowercase positive or negative.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class BeaconArticleFeedbackBodyApi(
    @Json(name = "rating") val rating: BeaconArticleFeedbackRatingApi
) {

    /**
     * The Json names replace the constant names on the wire.
     */
    internal enum class BeaconArticleFeedbackRatingApi {
        @Json(name = "positive")
        POSITIVE,
        @Json(name = "negative")
        NEGATIVE
    }
}
