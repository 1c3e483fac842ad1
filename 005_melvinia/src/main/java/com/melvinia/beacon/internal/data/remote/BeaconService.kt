/*
 * Lists the suspending calls behind the SDK's help-desk features, grouped as articles, Beacon
 * settings and conversations. Unlike BeaconApi, none of these calls declares a thrown exception
 * and getConfig takes no FetchStrategy. Some operations also go by other names, such as getArticle
 * for getArticleDetails and sendReply for postMessage. The interface further covers calls
 * BeaconApi lacks: creating and tagging conversations, customer and chat status, attachment upload
 * and download, and session and device ids.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import okhttp3.ResponseBody

/**
 * The help-desk API as the SDK calls it (BeaconService.java is the same interface in its compiled
 * Java form, which Kotlin cannot implement with suspend functions).
 */
internal interface BeaconService {

    // Articles

    suspend fun getArticles(): List<ArticleApi>

    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi

    suspend fun getArticle(id: String): ArticleDetailsApi

    /**
     * Returns nothing, so success is the call finishing without throwing.
     */
    suspend fun sendArticleFeedback(id: String, body: ArticleFeedbackBodyApi)

    // Beacon

    suspend fun getConfig(): BeaconConfigApi

    suspend fun getAgents(): List<BeaconAgent>

    suspend fun getCustomFields(): List<BeaconCustomField>

    // Conversations

    suspend fun getUnreadCount(): Int

    suspend fun getConversations(page: Int): BeaconConversationsApi

    suspend fun getConversation(id: String): ConversationApi

    suspend fun getConversationThreads(id: String, page: Int): ConversationThreadsApi

    suspend fun sendReply(conversationId: String, bodyText: String)

    suspend fun addConversationTags(conversationId: String, type: String, values: List<String>)

    /**
     * Sends the form values, custom field values, timeline events and tags in one request, and
     * returns the String the server gives back.
     */
    suspend fun createConversation(
        formValues: FormFieldValues,
        customFieldsValues: List<CustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        tags: Map<String, String>
    ): String

    suspend fun checkStatus(beaconId: String): Boolean

    suspend fun isChatActive(chatConversationId: String): Boolean

    /**
     * Takes the whole BeaconUser rather than an id.
     */
    suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus

    suspend fun uploadAttachment(attachment: Attachment): String

    /**
     * Both download calls return an OkHttp ResponseBody, which the caller must read and close to
     * release the connection.
     */
    suspend fun downloadFile(conversationId: String, attachmentId: String): ResponseBody

    suspend fun downloadAttachment(url: String): ResponseBody

    suspend fun getSessionToken(conversationId: String): String

    suspend fun getDeviceId(): String
}
