/*
 * Pairs the search label text with the label used when nothing is found.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconLabels(
  val searchLabel: String,
  val noResultsLabel: String
)
