/*
 * Chooses the suggestions state from the beacon config, the login state and the conversation
 * count, returning early at each deciding check. With docs off the result is DocsDisabled; with
 * messaging off, suggestions show with both flags false. Otherwise showGetInTouch comes from the
 * contact form config, and the conversation toast appears only for a logged-in user who has at
 * least one conversation. Any Throwable from the repository or datastore becomes an Error state.
 */
package com.melvinia.beacon.internal.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.SuggestionsViewState

class GetSuggestionsUseCase(private val datastore: BeaconDatastore,
                            private val repository: InternalRepository) {

    suspend fun invoke(): BeaconViewState {

        return try {
            val config = repository.getBeaconConfig()

            if (config.docsEnabled.not()) {
                return SuggestionsViewState.DocsDisabled
            }

            val suggestions = repository.getSuggestions()
            if (config.messagingEnabled.not()) {
                return SuggestionsViewState.Suggestions(suggestions,
                    showGetInTouch = false,
                    showConversationToast = false)
            }

            val showGetInTouch = config.messaging.contactForm.showGetInTouch
            val isUserLoggedIn = datastore.isLoggedIn()

            if (isUserLoggedIn.not()) {
                SuggestionsViewState.Suggestions(suggestions,
                    showGetInTouch = showGetInTouch,
                    showConversationToast = false)
            } else {
                // The count is only fetched for logged-in users; a count of 0 gives no toast and a
                // count of 1 gives one.
                val conversationCount = repository.getConversationsCount()
                SuggestionsViewState.Suggestions(suggestions,
                    showGetInTouch = showGetInTouch,
                    showConversationToast = conversationCount > 0)
            }
        } catch (e: Throwable) {
            BeaconViewState.Error(e)
        }
    }
}
