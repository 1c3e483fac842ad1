/*
 * A parcelable UI model for a document article: a title, an id and an optional preview that
 * defaults to empty.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ArticleDocUI(
    override val title: String,
    val id: String,
    val preview: String? = ""
) : ArticleUI, Parcelable
