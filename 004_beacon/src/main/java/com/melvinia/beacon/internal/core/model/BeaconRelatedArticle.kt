/*
 * Immutable record of four strings describing a related article; as a data class, equality and
 * hashing compare all four fields.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconRelatedArticle(
    val id: String,
    val name: String,
    val url: String,
    val preview: String
)
