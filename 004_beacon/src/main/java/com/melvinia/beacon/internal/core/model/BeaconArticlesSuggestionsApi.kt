/*
 * Wraps a list of BeaconArticleSuggestion items in one immutable value.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticlesSuggestionsApi(
  val items: List<BeaconArticleSuggestion>
)
