/*
 * Models a thread author as Unknown, Self or Customer, each made Parcelable through Parcelize.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

internal sealed class BeaconThreadAuthor : Parcelable {

    @Parcelize object Unknown : BeaconThreadAuthor()
    @Parcelize object Self : BeaconThreadAuthor()
    /**
     * Only this case carries data: initials are required, while name and image may be null.
     */
    @Parcelize data class Customer(
        val initials: String,
        val name: String?,
        val image: String?
    ) : BeaconThreadAuthor()
}
