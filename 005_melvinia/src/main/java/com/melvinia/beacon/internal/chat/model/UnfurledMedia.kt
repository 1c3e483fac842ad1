/*
 * Describes an unfurled link: its URL, type, title, description, thumbnail, MIME and HTML.
 */
package com.melvinia.beacon.internal.chat.model

internal data class UnfurledMedia(
    val url: String,
    val type: String,
    val title: String,
    val description: String,
    val thumbnail_url: String,
    val mime: String,
    val html: String
)
