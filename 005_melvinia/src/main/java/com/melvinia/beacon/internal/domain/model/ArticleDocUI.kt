/*
 * Parcelable article entry keyed by id, with a nullable preview that defaults to an empty string.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class ArticleDocUI(
    override val title: String,
    val id: String,
    val preview: String? = ""
) : ArticleUI, Parcelable
