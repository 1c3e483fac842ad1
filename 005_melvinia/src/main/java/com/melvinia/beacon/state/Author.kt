/*
 * A parcelable message author: one of two data-free singletons, or a customer with initials and an
 * optional name and image.
 */
package com.melvinia.beacon.state

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class Author : Parcelable {
    @Parcelize
    object UnknownAuthor : Author()

    @Parcelize
    object SystemAuthor : Author()

    @Parcelize
    data class Customer(val initials: String, val name: String?, val image: String?) : Author()
}
