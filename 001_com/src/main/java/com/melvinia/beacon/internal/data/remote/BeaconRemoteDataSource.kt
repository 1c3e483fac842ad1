package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.remote.cookie.CookiePersister
import com.melvinia.beacon.form.model.FormFieldValues
import com.melvinia.beacon.form.model.PendingAttachment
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
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomerBody
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.model.BeaconUser
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

/**
 * Maps BeaconApiClient calls onto BeaconUiApiService. Every beacon-scoped call reads the beacon id
 * from the datastore at call time. Calls made for a user also send an auth header built from the
 * datastore on each call.
 */
internal class BeaconRemoteDataSource(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookiePersister: CookiePersister,
    private val attachmentHelper: AttachmentHelper,
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter
) : BeaconApiClient {

    override suspend fun fetchSuggestions(): List<ArticleApi> {
        // The full URL comes from a companion template filled with the beacon id by String.format,
        // not from a relative path.
        return uiApiService.suggestions(SUGGESTIONS_PATH.format(datastore.getBeaconId()))
            .awaitResult()
            .getOrThrow()
            .items
            .map { articlesSuggestionConverter.map(it) }
    }

    override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi {
        return uiApiService.search(
            beaconId = datastore.getBeaconId(),
            query = query,
            page = page
        ).awaitResult()
            .let { if (it is Result.Ok) cookiePersister.persistCookies(it.response); it.getOrThrow() }
    }

    override suspend fun getArticleDetails(articleId: String): ArticleDetailsApi {
        return uiApiService.article(
            beaconId = datastore.getBeaconId(),
            articleId = articleId,
            installId = datastore.getInstallId()
        )
            .awaitResult()
            .let { if (it is Result.Ok) cookiePersister.persistCookies(it.response); it.getOrThrow() }
    }

    override suspend fun sendArticleFeedback(articleId: String, body: ArticleFeedbackBodyApi) {
        val response = uiApiService.articleFeedback(
            beaconId = datastore.getBeaconId(),
            articleId = articleId,
            installId = datastore.getInstallId(),
            body = body
        )

        // Any non-2xx status is thrown as an HttpException. A 2xx returns with no value.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getBeaconConfig(): BeaconConfigApi {
        return uiApiService.beacon(BEACON_CONFIG_PATH.format(datastore.getBeaconId()))
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        return uiApiService
            .agents(AGENTS_PATH.format(datastore.getBeaconId()))
            .items
    }

    override suspend fun getCustomFields(): List<CustomField> {
        return uiApiService
            .customFields(datastore.getBeaconId())
            .items
    }

    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<CustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        metadata: Map<String, String>,
    ): String {
        // Timeline events are converted to their API form before being placed in the body.
        val timelineEventsApi = TimelineEvent.convertTimelineEventListForApi(timelineEvents)
        val body = ConversationBody(
            formFieldValues.name,
            formFieldValues.subject,
            formFieldValues.message,
            customFieldValues,
            formFieldValues.attachments,
            timelineEventsApi,
            metadata,
        )

        val response = uiApiService.createConversation(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            body = body
        )

        if (response.isSuccessful) {
            // A success must carry a Resource-ID header, whose value is returned. OkHttp header
            // lookup ignores case, so this matches the same header read as "Resource-Id" in
            // uploadAttachment.
            return response.headers()["Resource-ID"]!!
        } else {
            throw HttpException(response)
        }
    }

    override suspend fun uploadAttachment(attachment: PendingAttachment): String {
        // The file is sent as a multipart part named "file".
        val part = attachmentHelper.createPart(
            fileUri = attachment.originalUriAsUri,
            mimeType = attachment.mimeType,
            partName = "file"
        )
        val response = uiApiService.uploadAttachment(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            file = part
        )

        if (response.isSuccessful) {
            // A 2xx response without a Resource-Id header is still thrown as an HttpException, so
            // callers never get a null or empty-handed id.
            return response.headers()["Resource-Id"] ?: throw HttpException(response)
        } else {
            throw HttpException(response)
        }
    }

    override suspend fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
    ): ResponseBody {
        return uiApiService.downloadThreadAttachment(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId,
            attachmentId = attachmentId
        )
    }

    override suspend fun getConversationsCount(): Int {
        val response = uiApiService.conversationsCount(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId()
        )

        return if (response.isSuccessful) {
            response.body()?.count ?: 0
        } else {
            // A 404 means zero conversations rather than an error. On success, a null body also
            // counts as zero.
            return if (response.code() == 404) {
                0
            } else {
                throw HttpException(response)
            }
        }
    }

    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        return uiApiService.conversations(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            page = page
        )
    }

    override suspend fun getConversation(conversationId: String): ConversationApi {
        return uiApiService.conversation(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId
        )
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int,
    ): ConversationThreadsApi {
        return uiApiService.conversationThreads(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId,
            page = page
        )
    }

    override suspend fun markConversationThreadAsRead(conversationId: String, threadId: String) {
        val response = uiApiService.markConversationThreadAsRead(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId,
            threadId = threadId
        )

        // Any non-2xx status is thrown as an HttpException, including 404.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun sendReply(
        conversationId: String,
        message: String,
        attachmentIds: List<String>,
    ) {
        val body = ConversationReplyBody(message = message, attachments = attachmentIds)
        val response = uiApiService.sendReply(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId,
            body = body
        )

        // Any non-2xx status is thrown as an HttpException. The attachment ids are expected to
        // come from earlier uploadAttachment calls.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun identifyCustomer(user: BeaconUser): CustomerStatus {
        val body = CustomerBody(
            name = user.name,
            company = user.company,
            jobTitle = user.jobTitle,
            avatar = user.avatar,
            attributes = user.attributes
        )

        return uiApiService.identifyCustomer(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            body = body
        ).status
    }

    override suspend fun registerPushToken(token: String): Boolean {
        val response = uiApiService.registerPushToken(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            appId = datastore.getAppId(),
            installId = datastore.getInstallId(),
            body = RegisterPushTokenRequestBodyApi(token)
        )

        // Returns true on 2xx and false on 404. Any other status throws from checkNotFound.
        return response.isSuccessful || this.checkNotFound(response)
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        // The install id travels in the request body here, not as a separate parameter.
        val response = uiApiService.subscribeToConversation(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            conversationId = conversationId,
            body = SubscribePushRequestBodyApi(datastore.getInstallId())
        )

        // Same contract as registerPushToken: true on 2xx, false on 404, other statuses throw.
        return response.isSuccessful || this.checkNotFound(response)
    }

    override suspend fun getChatToken(chatId: String): String {
        return uiApiService.chatToken(
            authorizationHeader = buildAuthHeader(),
            beaconId = datastore.getBeaconId(),
            installId = datastore.getInstallId(),
            chatId = chatId
        ).token
    }

    /**
     * Unlike getChatToken, no auth header is sent. Only the beacon id and install id identify the
     * caller.
     */
    override suspend fun getAnonymousChatToken(): String {
        return uiApiService.anonymousChatToken(
            beaconId = datastore.getBeaconId(),
            installId = datastore.getInstallId()
        ).token
    }

    /**
     * Only the attachment id is sent, with no beacon id and no auth header.
     */
    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        return uiApiService.downloadAttachment(attachmentId)
    }

    // A 404 counts as a plain failure; any other error status is thrown.
    private fun checkNotFound(response: Response<ResponseBody>): Boolean {
        return if (response.code() == 404) {
            false
        } else {
            throw HttpException(response)
        }
    }

    private fun buildAuthHeader(): String {
        val email = datastore.getEmail()
        val signature = datastore.getSignature()

        // Basic auth, or secure auth with an empty signature, sends the install id as DeviceId
        // instead of a Signature. Only a non-basic type with a non-empty signature sends the
        // Signature form.
        return if (datastore.getAuthType() == BeaconAuthType.basic || signature.isEmpty()) {
            "Beacon Email=$email,DeviceId=${datastore.getInstallId()}"
        } else {
            "Beacon Email=$email,Signature=$signature"
        }
    }

    companion object {

        /**
         * Each path function is invoked once, when the companion is initialised. The resulting URL
         * templates are fixed from then on.
         */
        private fun buildUrl(path: () -> String) = "https://api-cdn.example/v1/${path.invoke()}"

        private val SUGGESTIONS_PATH = buildUrl(BeaconApiService.Companion::SuggestionsPath)
        private val AGENTS_PATH = buildUrl(BeaconApiService.Companion::AgentsPath)
        private val BEACON_CONFIG_PATH = buildUrl(BeaconApiService.Companion::BeaconConfigPath)
    }
}
