package com.melvinia.beacon.internal.domain.usecase.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.validation.EmailValidator
import com.melvinia.beacon.internal.domain.usecase.contactform.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.presentation.ui.home.contract.EmailCheckResult

internal class SetEmailAndShowPreviousMessages(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {

    suspend fun submitEmail(email: String): EmailCheckResult {
        // Blank input is reported as Empty before the validator runs, so whitespace-only strings
        // never reach the datastore.
        return if (email.isBlank()) {
            EmailCheckResult.Empty
        } else if (EmailValidator.isValid(email)) {
            storeEmailAndShowMessages(email)
        } else {
            EmailCheckResult.Invalid
        }
    }

    internal suspend fun storeEmailAndShowMessages(email: String): EmailCheckResult {
        // The email is written before the lookup runs, and the lookup's result is returned
        // unchanged.
        dataStore.email = email
        return showPreviousMessagesUseCase.showPreviousMessages()
    }
}
