/*
 * A parcelable UI model for an article that is a titled URL link.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ArticleLinkUI(
    override val title: String,
    val url: String
) : ArticleUI, Parcelable
