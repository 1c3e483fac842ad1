/*
 * Sealed view states for suggestions: a list of article suggestions with two flags, an external
 * URL, or docs disabled.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion

sealed class SuggestionsViewState : BeaconViewState() {
    data class Suggestions(
        val suggestions: List<BeaconArticleSuggestion>,
        val showGetInTouch: Boolean,
        val previousMessages: Boolean
    ) : SuggestionsViewState()

    data class ExternalLink(val url: String) : SuggestionsViewState()
    /**
     * Carries no data, so a single shared object serves every use.
     */
    object DocsDisabled : SuggestionsViewState()
}
