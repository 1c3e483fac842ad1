/*
 * Timeline event record whose title, url and query take defaults when constructor callers omit
 * them.
 */
package com.melvinia.beacon.internal.domain.model

import androidx.annotation.Keep

@Keep
internal data class ApiTimelineEvent(
    val type: String,
    val timestamp: String,
    val title: String = "Untitled Page",
    val url: String = "",
    val query: String = ""
)
