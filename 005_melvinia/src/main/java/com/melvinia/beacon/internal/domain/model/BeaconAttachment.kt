/*
 * Attachment metadata read from JSON by Moshi under the named keys, and Parcelable so it can
 * travel in Android bundles.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class BeaconAttachment(
	@Json(name = "id") val id: String,
	@Json(name = "createdAt") val createdAt: String,
	@Json(name = "mimeType") val mimeType: String,
	@Json(name = "filename") val filename: String
) : Parcelable
