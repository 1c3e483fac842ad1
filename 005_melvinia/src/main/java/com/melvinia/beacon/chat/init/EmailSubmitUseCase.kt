/*
 * Checks that an email typed into chat is valid, saves it in the datastore and sends it as a chat
 * message with LOCAL_ONLY status, returning Success or InvalidEmail.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.utils.isValidEmail
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

internal class EmailSubmitUseCase(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: ChatMessageSender
) {
    sealed class EmailSubmitResult {
        object Success : EmailSubmitResult()

        object InvalidEmail : EmailSubmitResult()
    }

    suspend fun submitEmail(email: String): EmailSubmitResult {
        // An invalid address returns early, before anything is stored or sent.
        if (!email.isValidEmail()) {
            return EmailSubmitResult.InvalidEmail
        }

        beaconDatastore.email = email

        sendChatMessageUseCase.sendMessage(email, ChatEventStatus.LOCAL_ONLY)

        return EmailSubmitResult.Success
    }
}
