/*
 * Suggestions actions: fetch the beacon, or open an article link by its URL.
 */
package com.melvinia.beacon.internal.store

internal sealed class SuggestionsAction : BeaconAction() {
    object GetBeacon : SuggestionsAction()
    data class OpenArticleLink(val url: String) : SuggestionsAction()
}
