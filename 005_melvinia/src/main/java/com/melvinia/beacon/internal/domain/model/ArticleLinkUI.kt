/*
 * Parcelable article entry that points to a URL instead of an id.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class ArticleLinkUI(
    override val title: String,
    val url: String
) : ArticleUI, Parcelable
