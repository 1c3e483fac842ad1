/*
 * Checks a typed email and, when it is valid, stores it and loads previews of earlier
 * conversations, mapping the input to Idle, Failed or the loader's result.
 */
package com.melvinia.beacon.internal.domain.usecase.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.conversations.ConversationPreviewLoader
import com.melvinia.beacon.internal.core.event.ConversationsResult
import com.melvinia.beacon.utils.isValidEmail

internal class SetEmailAndShowPreviousMessages(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ConversationPreviewLoader
) {

    /**
     * For example, "   " gives Idle, "a@b" goes to isValidEmail, and any rejected text gives
     * Failed.
     */
    suspend fun submitEmail(email: String): ConversationsResult {
        // Blank input is reported as Idle before the validator runs, so whitespace-only strings
        // never reach the datastore.
        return if (email.isBlank()) {
            ConversationsResult.Idle
        } else if (email.isValidEmail()) {
            storeEmailAndShowMessages(email)
        } else {
            ConversationsResult.Failed
        }
    }

    /**
     * The email is written before the previews load, so it stays stored even if loading throws.
     */
    internal suspend fun storeEmailAndShowMessages(email: String): ConversationsResult {
        dataStore.email = email
        return showPreviousMessagesUseCase.loadPreviews()
    }
}
