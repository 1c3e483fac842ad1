package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconUser
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.domain.attachments.UploadAttachmentCallback
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconConversationThread
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.SendMessageAction
import okhttp3.ResponseBody

/**
 * This is the client responsible for fulfilling most of Beacon's data needs.
 *
 * It will:
 * - Fetch the list of suggestions
 * - Search for docs by term
 * - Fetch article information (docs)
 * - Fetch the Beacon config
 * - Fetch the agents
 * - Fetch the custom fields
 * - Fetch conversations
 * - Fetch conversation details
 * - Send reply to a conversation
 * - Create a conversation
 * - Identify a customer
 * - Download, upload and delete attachments
 */
interface BeaconApiClient {

    /**
     * Page numbers start at 1.
     */
    companion object {
        const val FIRST_PAGE = 1
        const val SECOND_PAGE = 2
    }

    suspend fun getSuggestions(): List<BeaconArticleSuggestion>

    /**
     * Results come a page at a time; `page` picks which one, counting from FIRST_PAGE.
     */
    suspend fun searchForArticles(
        query: String,
        page: Int
    ): BeaconArticleSearchApi

    suspend fun getArticleById(articleId: String): BeaconArticle

    suspend fun getBeaconConfig(): BeaconConfig

    suspend fun getAgents(): List<BeaconAgent>

    suspend fun getCustomFields(): List<BeaconCustomField>

    suspend fun getConversationsCount(): Int

    suspend fun getConversations(): List<BeaconConversationPreview>

    suspend fun getConversation(id: String): BeaconConversation

    suspend fun getConversationThreads(id: String): List<BeaconConversationThread>

    suspend fun sendReply(
        conversationId: String,
        message: String,
        attachments: List<String>
    )

    suspend fun createConversation(
        action: SendMessageAction.SendMessage,
        customFields: List<BeaconCustomFieldValue>,
        events: List<TimelineEvent>
    )

    suspend fun identifyCustomer(beaconUser: BeaconUser): BeaconCustomerStatus

    /**
     * Not suspending, unlike most calls here: the upload outcome is reported only through
     * `callback`.
     */
    fun uploadAttachment(
        action: AttachmentAction.UploadAttachment,
        callback: UploadAttachmentCallback
    )

    /**
     * Downloads an attachment by its id.
     */
    fun downloadAttachment(
        attachmentId: String,
        callback: DownloadFile
    )

    /**
     * Unlike downloadAttachment, a thread attachment is addressed through its conversation, so
     * both ids are needed.
     */
    fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
        callback: DownloadFile
    )

    suspend fun deleteAttachment(attachmentId: String)

    /**
     * Callback for the non-suspending downloads; the file content arrives as an OkHttp
     * ResponseBody in onSuccess, failures in onError.
     */
    interface DownloadFile {
        fun onStart()
        fun onSuccess(body: ResponseBody)
        fun onError(throwable: Throwable)
    }
}
