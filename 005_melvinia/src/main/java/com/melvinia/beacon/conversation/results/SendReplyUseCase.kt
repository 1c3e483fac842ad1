/*
 * Sends a reply with attachments: uploads them, posts the reply with the upload results, clears
 * the cached attachments and the conversation's draft, then registers for push when the customer
 * is identified. Every step sits in one try, so success maps to ReplyState.Sent and any Throwable
 * to ReplyState.Failed.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.push.PushTokenRepository
import com.melvinia.beacon.cache.DraftStore
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyState
import java.io.IOException

internal class SendReplyUseCase(
    private val apiClient: BeaconService,
    private val attachmentUploaderUseCase: AttachmentUploader,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: PushTokenRepository,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    private suspend fun clearReplyState(conversationId: String) {
        attachmentHelper.clearCache()
        clearDraft(conversationId)
    }

    private fun clearDraft(conversationId: String) =
        draftsProvider.deleteDraft(conversationId)

    @Suppress("TooGenericExceptionCaught")
    @Throws(IOException::class)
    suspend fun sendReply(
        conversationId: String,
        replyText: String,
        attachments: List<Attachment>
    ): ViewState {
        return try {
            // Uploads run first because their results are passed with the reply text.
            val uploads = attachmentUploaderUseCase.uploadAttachments(attachments)
            apiClient.addConversationTags(conversationId, replyText, uploads)
            // Cleanup runs only after the post returns, so a failed send keeps the draft and
            // cached attachments.
            clearReplyState(conversationId)

            if (identifyCustomerUseCase.identifyCustomer()) {
                pushSubscriptionDelegate.registerPushToken(conversationId)
            }

            ReplyState.Sent
        } catch (t: Throwable) {
            ReplyState.Failed(t)
        }
    }
}
