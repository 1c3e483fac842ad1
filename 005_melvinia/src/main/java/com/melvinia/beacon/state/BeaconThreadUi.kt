/*
 * A parcelable UI model of one thread message with its author, timestamp text, attachments and
 * viewed flag; `isLastMessage` is false unless the creator sets it.
 */
package com.melvinia.beacon.state

import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class BeaconThreadUi(
    val id: String,
    val body: String,
    val author: Author,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val customerViewed: Boolean,
    val isLastMessage: Boolean = false
) : Parcelable
