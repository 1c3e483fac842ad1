/*
 * Turns each BeaconService operation into one request on the UI API service and then into a return
 * value or an exception. Calls that get a raw Response check its status themselves. Most of them
 * throw HttpException on failure, while the unread count and the two push subscriptions read a 404
 * as zero or false. Search and article reads pass the raw OkHttp response to the cookie handler,
 * but only when it succeeded. Suggestions, agents and config use absolute URLs built once in the
 * companion and formatted with the current beacon id on every call.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.cookie.SetCookieHandler
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomerBody
import com.melvinia.beacon.internal.domain.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Maps BeaconService calls onto BeaconUiApiService. Every beacon-scoped call reads the beacon id
 * from the datastore at call time. Calls made for a user also send an auth header built from the
 * datastore on each call.
 */
internal class BeaconApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookiePersister: SetCookieHandler,
    private val attachmentHelper: AttachmentHelper,
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter
) : BeaconService {

    /**
     * Fetches suggestions from the formatted absolute URL, unwraps the body or throws
     * HttpException, and converts each item with the suggestions converter, so an empty item list
     * gives an empty result.
     */
    override suspend fun getArticles(): List<ArticleApi> {
        return uiApiService.suggestions(SUGGESTIONS_PATH.format(datastore.beaconId))
            .getOrThrow()
            .items
            .map { articlesSuggestionConverter.map(it) }
    }

    override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi {
        // Cookies from a successful response are stored before the body is unwrapped. A failed
        // response stores nothing, and getOrThrow then throws HttpException.
        return uiApiService.search(
            beaconId = datastore.beaconId,
            query = query,
            page = page
        ).let { if (it.isSuccessful) cookiePersister.storeCookies(it.raw()); it.getOrThrow() }
    }

    override suspend fun getArticle(articleId: String): ArticleDetailsApi {
        // The install id is sent as the device id. The same store-then-unwrap step as in
        // searchArticles follows.
        return uiApiService.article(
            beaconId = datastore.beaconId,
            articleId = articleId,
            deviceId = datastore.installId
        )
            .let { if (it.isSuccessful) cookiePersister.storeCookies(it.raw()); it.getOrThrow() }
    }

    override suspend fun sendArticleFeedback(articleId: String, body: ArticleFeedbackBodyApi) {
        val response = uiApiService.articleFeedback(
            beaconId = datastore.beaconId,
            articleId = articleId,
            deviceId = datastore.installId,
            feedback = body
        )

        // The response body is never read; only the status decides whether HttpException is
        // thrown.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getConfig(): BeaconConfigApi {
        // Unlike the Response-returning calls, the service result is returned as is, with no
        // status check in this class.
        return uiApiService.beacon(BEACON_CONFIG_PATH.format(datastore.beaconId))
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        // Only the items list of the reply is returned.
        return uiApiService
            .agents(AGENTS_PATH.format(datastore.beaconId))
            .items
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // This call takes the beacon id as an argument rather than a preformatted URL.
        return uiApiService
            .customFields(datastore.beaconId)
            .items
    }

    override suspend fun createConversation(
        formValues: FormFieldValues,
        customFieldsValues: List<CustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        tags: Map<String, String>
    ): String {
        // Timeline events are converted to their API form before the request body is built.
        val timelineEventsApi = TimelineEvent.convertTimelineEventListForApi(timelineEvents)
        // The arguments are positional, so their order must match ConversationBody's constructor:
        // name, subject, message, custom field values, attachments, timeline events, tags.
        val body = ConversationBody(
            formValues.name,
            formValues.subject,
            formValues.message,
            customFieldsValues,
            formValues.attachments,
            timelineEventsApi,
            tags,
        )

        val response = uiApiService.createConversation(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            body = body
        )

        if (response.isSuccessful) {
            // The new conversation's id comes from the Resource-ID header. If a successful reply
            // lacks that header, the !! throws NullPointerException rather than HttpException.
            return response.headers()["Resource-ID"]!!
        } else {
            throw HttpException(response)
        }
    }

    override suspend fun uploadAttachment(attachment: Attachment): String {
        // The attachment's uri and file name become a multipart part under the form field name
        // file.
        val part = attachmentHelper.toMultipartPart(attachment.uri, attachment.nameWithExtension, "file")
        val response = uiApiService.uploadAttachment(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            file = part
        )

        if (response.isSuccessful) {
            // A success without a Resource-Id header is also turned into HttpException, so callers
            // see one exception type for both cases. OkHttp looks up header names without regard
            // to case.
            return response.headers()["Resource-Id"] ?: throw HttpException(response)
        } else {
            throw HttpException(response)
        }
    }

    override suspend fun downloadFile(
        conversationId: String,
        attachmentId: String,
    ): ResponseBody {
        // The body is returned unread. The caller holds the ResponseBody and has to close it.
        return uiApiService.downloadThreadAttachment(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            attachmentId = attachmentId
        )
    }

    override suspend fun getUnreadCount(): Int {
        val response = uiApiService.conversationsCount(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId
        )

        return if (response.isSuccessful) {
            // A successful reply with no body counts as zero unread.
            response.body()?.count ?: 0
        } else {
            // A 404 also gives 0, while any other error status, for example 500, throws
            // HttpException.
            return if (response.code() == 404) {
                0
            } else {
                throw HttpException(response)
            }
        }
    }

    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        // The page number is passed through unchanged, with no bounds check in this class.
        return uiApiService.conversations(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            page = page
        )
    }

    override suspend fun getConversation(conversationId: String): ConversationApi {
        return uiApiService.conversation(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId
        )
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int,
    ): ConversationThreadsApi {
        return uiApiService.conversationThreads(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            page = page
        )
    }

    /**
     * This method is public and not part of the BeaconService overrides; sendReply delegates to
     * it, passing its text argument as the thread id.
     */
    suspend fun markConversationThreadAsRead(conversationId: String, threadId: String) {
        val response = uiApiService.markConversationThreadAsRead(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            threadId = threadId
        )

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    // Marks the thread whose id is given as read; the conversation screen sends it through
    // BeaconApi.postMessage once the thread was shown.
    override suspend fun sendReply(conversationId: String, bodyText: String) =
        markConversationThreadAsRead(conversationId, bodyText)

    /**
     * Builds a ConversationReplyBody from the message text and attachment ids and sends it through
     * the service's sendReply call. Any non-success status throws HttpException.
     */
    override suspend fun addConversationTags(
        conversationId: String,
        message: String,
        attachmentIds: List<String>,
    ) {
        val body = ConversationReplyBody(text = message, attachmentIds = attachmentIds)
        val response = uiApiService.sendReply(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            body = body
        )

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
        // Only profile fields of the user go in the body. The identity that the server matches
        // comes from the auth header, which is built from the datastore email.
        val body = BeaconCustomerBody(
            name = user.name,
            company = user.company,
            jobTitle = user.jobTitle,
            avatar = user.avatar,
            attributes = user.attributes
        )

        return uiApiService.identifyCustomer(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            body = body
        ).status
    }

    override suspend fun isChatActive(token: String): Boolean {
        // Registers the token for the datastore's app id and install id. The result is true on
        // success and false on 404; other statuses throw inside checkNotFound.
        val response = uiApiService.registerPushToken(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            appId = datastore.appId,
            deviceId = datastore.installId,
            body = RegisterPushTokenRequestBodyApi(token)
        )

        return response.isSuccessful || this.checkNotFound(response)
    }

    override suspend fun checkStatus(conversationId: String): Boolean {
        // Subscribes the install id to push updates for this conversation, with the same true,
        // false or throw outcome as isChatActive.
        val response = uiApiService.subscribeToConversation(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            requestBodyApi = SubscribePushRequestBodyApi(datastore.installId)
        )

        return response.isSuccessful || this.checkNotFound(response)
    }

    override suspend fun getSessionToken(chatId: String): String {
        // Requests a chat token with the user's auth header and the install id. The chatId is
        // passed as the name field, and only the token string is returned.
        return uiApiService.chatToken(
            header = buildAuthHeader(),
            beaconId = datastore.beaconId,
            deviceId = datastore.installId,
            name = chatId
        ).token
    }

    override suspend fun getDeviceId(): String {
        // Gets an anonymous token without an auth header, keyed only by beacon id and install id,
        // and returns its token string.
        return uiApiService.anonymousChatToken(
            beaconId = datastore.beaconId,
            deviceId = datastore.installId
        ).token
    }

    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        // The only call here that sends neither the beacon id nor an auth header.
        return uiApiService.downloadAttachment(attachmentId)
    }

    /**
     * Throws HttpException on a failed status. On success, a null body makes !! throw
     * NullPointerException.
     */
    private fun <T> Response<T>.getOrThrow(): T = if (isSuccessful) body()!! else throw HttpException(this)

    // A 404 counts as a plain failure; any other error status is thrown.
    private fun checkNotFound(response: Response<ResponseBody>): Boolean {
        return if (response.code() == 404) {
            false
        } else {
            throw HttpException(response)
        }
    }

    private fun buildAuthHeader(): String {
        val email = datastore.email
        val signature = datastore.signature

        // Basic auth, or an empty signature under any auth type, gives the device form, e.g.
        // "Beacon Email=E,DeviceId=D". Only a non-basic type with a non-empty signature sends
        // "Beacon Email=E,Signature=S". The email is inserted as is, even when empty.
        return if (datastore.authType == BeaconAuthType.basic || signature.isEmpty()) {
            "Beacon Email=$email,DeviceId=${datastore.installId}"
        } else {
            "Beacon Email=$email,Signature=$signature"
        }
    }

    companion object {

        /**
         * The path supplier is invoked once per constant and appended to the base URL with no
         * separator added between them.
         */
        private fun buildUrl(path: () -> String) = "${BuildConfig.BASE_API_CLOUD_FRONT_URL}${path.invoke()}"

        /**
         * Each URL is computed once, when the companion is initialised, and is later given to
         * String.format with the beacon id on every call.
         */
        private val SUGGESTIONS_PATH = buildUrl(BeaconApiService.Holder::SuggestionsPath)
        private val AGENTS_PATH = buildUrl(BeaconApiService.Holder::AgentsPath)
        private val BEACON_CONFIG_PATH = buildUrl(BeaconApiService.Holder::BeaconConfigPath)
    }
}
