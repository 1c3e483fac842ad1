/*
 * Wraps the Retrofit services behind BeaconApiClient so the rest of the SDK can fetch help-center
 * data, manage conversations, move attachments and identify the customer. Most methods are suspend
 * functions. They await a Retrofit Call through coroutines-retrofit, then either return the
 * unwrapped value or rethrow: an HttpException for a non-2xx reply, or the transport throwable.
 * The three attachment transfer methods instead enqueue the call and report through a callback.
 * Every request reads the beacon id, and the conversation and attachment calls also read the auth
 * values, from the Beacon object at call time. That means this class keeps no state of its own
 * beyond the two injected services.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconUser
import com.melvinia.beacon.internal.SingletonHolder
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.extensions.formatWithBeaconId
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.melvinia.beacon.internal.domain.attachments.UploadAttachmentCallback
import com.melvinia.beacon.internal.model.ApiTimelineEvent
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationBody
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.model.BeaconConversationThread
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomerBody
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.SendMessageAction
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result.Error
import ru.gildor.coroutines.retrofit.Result.Exception
import ru.gildor.coroutines.retrofit.Result.Ok
import ru.gildor.coroutines.retrofit.awaitResponse
import ru.gildor.coroutines.retrofit.awaitResult

/**
 * The constructor is private, so instances are built only through the companion factory below.
 */
internal class RemoteApiClient private constructor(
    private val uiApiService: BeaconUiApiService,
    private val coreApiService: BeaconApiService
) : BeaconApiClient {
    /**
     * The %s placeholder is filled with the current beacon id by formatWithBeaconId. Only these
     * three endpoints take a full URL; the other service methods receive the beacon id as a
     * separate argument.
     */
    private val SUGGESTIONS_URL = "https://cdn.api.example/v1/%s/docs/suggestions"
    private val AGENTS_URL = "https://cdn.api.example/v1/%s/agents"
    private val CONFIG_URL = "https://cdn.api.example/v1/%s"

    /**
     * Returns only the items list and drops the wrapper. Both failure branches rethrow, so callers
     * never get an empty list as a sign of an error.
     */
    override suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
        val url = SUGGESTIONS_URL.formatWithBeaconId(Beacon.beaconId())
        return when (val result = coreApiService.suggestions(url).awaitResult()) {
            is Ok -> result.value.items
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }
    }

    /**
     * Unlike getSuggestions, this returns the whole search object rather than just its items, so
     * the caller keeps the paging data for the given page.
     */
    override suspend fun searchForArticles(
        query: String,
        page: Int
    ): BeaconArticleSearchApi =
        when (val result = coreApiService.search(Beacon.beaconId(), query, page).awaitResult()) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }

    /**
     * The article id is passed through unchanged, and any failure is rethrown.
     */
    override suspend fun getArticleById(articleId: String): BeaconArticle =
        when (val result =
            coreApiService.article(Beacon.beaconId(), articleId).awaitResult()) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }

    /**
     * Goes through uiApiService rather than coreApiService, unlike the article calls above.
     */
    override suspend fun getBeaconConfig(): BeaconConfig {
        val url = CONFIG_URL.formatWithBeaconId(Beacon.beaconId())
        return when (val result = uiApiService.beacon(url).awaitResult()) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val url = AGENTS_URL.formatWithBeaconId(Beacon.beaconId())
        return when (val result = uiApiService.agents(url).awaitResult()) {
            is Ok -> result.value.items
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }
    }

    /**
     * Takes the beacon id directly instead of a formatted URL.
     */
    override suspend fun getCustomFields(): List<BeaconCustomField> {
        return when (val result = uiApiService.customFields(Beacon.beaconId()).awaitResult()) {
            is Ok -> result.value.items
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }
    }

    /**
     * Turns the typed timeline events into the API shape and builds the body from the form values.
     * It then posts the body with a fresh auth header. It returns nothing on success and signals
     * failure only by throwing.
     */
    override suspend fun createConversation(
        action: SendMessageAction.SendMessage,
        customFields: List<BeaconCustomFieldValue>,
        events: List<TimelineEvent>
    ) {
        // Inside this block, name, subject, message and attachments resolve to properties of
        // formFieldValues.
        with(action.formFieldValues) {
            // The fold keeps the events in input order and emits exactly one ApiTimelineEvent per
            // event. Because the when is used as an expression without else, it compiles only if
            // these two branches cover every TimelineEvent subtype.
            val timelineEvents: MutableList<ApiTimelineEvent> =
                events.fold(mutableListOf()) { acc, event ->
                    val timelineEvent = when (event) {
                        is TimelineEvent.Search -> {
                            // Search events pass event.type in both the first and third slots,
                            // where article events put the title, and add the query as a fifth
                            // argument.
                            ApiTimelineEvent(
                                event.type,
                                event.timestamp,
                                event.type,
                                event.url,
                                event.query
                            )
                        }
                        is TimelineEvent.ArticleViewed -> {
                            // Article events use the four-argument form, which carries no query.
                            ApiTimelineEvent(
                                event.type,
                                event.timestamp,
                                event.title,
                                event.url
                            )
                        }
                    }

                    acc.add(timelineEvent)
                    acc
                }

            val bodyJson = BeaconConversationBody(
                name,
                subject,
                message,
                customFields,
                attachments,
                timelineEvents
            )

            val uiApiCall = uiApiService.createConversation(
                createBeaconAuthHeader(),
                Beacon.beaconId(),
                bodyJson
            )

            // awaitResponse is used because no body is read. A non-2xx status therefore has to be
            // turned into an HttpException by hand, since awaitResponse does not throw for it.
            val response = uiApiCall.awaitResponse()
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
        }
    }

    /**
     * This method is callback-based rather than suspend. onStart runs synchronously before the
     * call is enqueued, and onSuccess or onError follows later from Retrofit's callback executor.
     */
    override fun uploadAttachment(
        action: AttachmentAction.UploadAttachment,
        callback: UploadAttachmentCallback
    ) {
        callback.onStart()
        val authHeader = createBeaconAuthHeader()
        val attachment = action.attachment.part

        uiApiService.uploadAttachment(
            authHeader,
            Beacon.beaconId(),
            attachment
        ).enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // The new attachment's id comes from the Resource-Id response header, not from
                    // the body.
                    response.headers()["Resource-Id"]?.let { attachmentId ->
                        callback.onSuccess(attachmentId)
                    }
                } else {
                    // The HttpException here keeps the status code and response, unlike the
                    // download methods below.
                    callback.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                callback.onError(throwable)
            }
        })
    }

    /**
     * Hands the raw OkHttp ResponseBody to onSuccess. The receiver then owns the stream and is
     * responsible for reading and closing it.
     */
    override fun downloadAttachment(attachmentId: String, callback: BeaconApiClient.DownloadFile) {
        callback.onStart()

        val authHeader = createBeaconAuthHeader()
        uiApiService.downloadAttachment(
            authHeader,
            Beacon.beaconId(),
            attachmentId
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    callback.onSuccess(response.body()!!)
                } else {
                    // A non-2xx reply is reported as a generic Throwable with a fixed message, so
                    // the status code is not passed to the caller.
                    callback.onError(Throwable("Server contact failed"))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onError(t)
            }

        })
    }

    /**
     * Works like downloadAttachment, but the request is also scoped by the conversation id.
     */
    override fun downloadThreadAttachment(conversationId: String, attachmentId: String, callback: BeaconApiClient.DownloadFile) {
        callback.onStart()

        val authHeader = createBeaconAuthHeader()
        uiApiService.downloadThreadAttachment(
            authHeader,
            Beacon.beaconId(),
            conversationId,
            attachmentId
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    callback.onSuccess(response.body()!!)
                } else {
                    callback.onError(Throwable("Server contact failed"))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onError(t)
            }

        })
    }

    /**
     * Deletion yields no body; only a non-2xx status causes a throw.
     */
    override suspend fun deleteAttachment(attachmentId: String) {
        val uiApiCall: Call<Unit> =
            uiApiService.deleteAttachment(
                createBeaconAuthHeader(), Beacon.beaconId(), attachmentId)

        val response = uiApiCall.awaitResponse()
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }


    override suspend fun getConversationsCount(): Int {
        // An HTTP error goes through handleKnown404 instead of being rethrown directly, so the
        // Error branch can still return a count.
        return when (val result = uiApiService.conversationsCount(createBeaconAuthHeader(), Beacon.beaconId()).awaitResult()) {
            is Ok -> result.value.count
            is Error -> handleKnown404(result)
            is Exception -> throw result.exception
        }
    }

    /**
     * Checks the status code. For example, a 404 returns 0, while a 500 rethrows the HttpException
     * carried in the result.
     */
    private fun handleKnown404(result: Error): Int {
        if (result.response.code() == 404) {
            // A 404 is treated as zero conversations
            return 0
        }
        throw result.exception
    }

    /**
     * Fetches page 1 first. If its paging reports more pages, it fetches the rest and appends them
     * in page order, so the result is one flat list.
     */
    override suspend fun getConversations(): List<BeaconConversationPreview> {
        val authHeader = this.createBeaconAuthHeader()
        val firstPage = 1
        val result = uiApiService.conversations(authHeader, Beacon.beaconId(), firstPage).awaitResult()

        val response = when (result) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }

        val conversations: MutableList<BeaconConversationPreview> = mutableListOf()

        // With a single page, the page's own items list is returned without copying it into a new
        // list.
        if (!response.paging.hasMore()) {
            return response.items
        } else {
            conversations.addAll(response.items)
            val nextPages = getAllConversations(response.paging, authHeader)
            conversations.addAll(nextPages)
        }

        return conversations;
    }

    /**
     * Starts at page 2 because the caller has already fetched page 1. Only the first page's
     * paging.pages bounds the loop. For example, with pages = 3 it fetches page 2, then page 3,
     * then stops when nextPage reaches 4. Any failing page throws, and the pages collected so far
     * are discarded.
     */
    private suspend fun getAllConversations(
        paging: BeaconPaging,
        authHeader: String
    ): MutableList<BeaconConversationPreview> {
        val conversations: MutableList<BeaconConversationPreview> = mutableListOf()
        var nextPage = 2
        do {
            val result = uiApiService.conversations(authHeader, Beacon.beaconId(), nextPage).awaitResult()
            val response = when (result) {
                is Ok -> result.value
                is Error -> throw result.exception
                is Exception -> throw result.exception
            }
            conversations.addAll(response.items)
            nextPage++
        } while (nextPage <= paging.pages)

        return conversations
    }

    /**
     * The auth header is built fresh for this request.
     */
    override suspend fun getConversation(id: String): BeaconConversation {
        val result = uiApiService.conversation(createBeaconAuthHeader(), Beacon.beaconId(), id).awaitResult();
        return when (result) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }
    }

    /**
     * Uses the same paging pattern as getConversations, applied to the threads of one
     * conversation.
     */
    override suspend fun getConversationThreads(id: String): List<BeaconConversationThread> {
        val authHeader = this.createBeaconAuthHeader()

        val firstPage = 1
        val result = uiApiService.conversationThreads(authHeader, Beacon.beaconId(), id, firstPage).awaitResult()
        val response = when (result) {
            is Ok -> result.value
            is Error -> throw result.exception
            is Exception -> throw result.exception
        }

        val threads: MutableList<BeaconConversationThread> = mutableListOf()

        if (!response.paging.hasMore()) {
            return response.items
        } else {
            threads.addAll(response.items)
            val nextPages = getAllConversationThreads(id, authHeader, response.paging)
            threads.addAll(nextPages)
        }

        return threads
    }

    /**
     * Starts at page 2 and runs until nextPage passes paging.pages, which comes from the first
     * page. For example, pages = 2 makes exactly one request, for page 2.
     */
    private suspend fun getAllConversationThreads(
        id: String,
        authHeader: String,
        paging: BeaconPaging
    ): List<BeaconConversationThread> {
        val threads: MutableList<BeaconConversationThread> = mutableListOf()

        var nextPage = 2
        do {
            val result = uiApiService.conversationThreads(authHeader, Beacon.beaconId(), id, nextPage).awaitResult()
            val response = when (result) {
                is Ok -> result.value
                is Error -> throw result.exception
                is Exception -> throw result.exception
            }

            threads.addAll(response.items)
            nextPage++
        } while (nextPage <= paging.pages)

        return threads
    }

    /**
     * Sends the message text together with a list of attachment id strings, and throws an
     * HttpException when the status is not 2xx.
     */
    override suspend fun sendReply(
        conversationId: String,
        message: String,
        attachments: List<String>
    ) {
        val replyBody = BeaconConversationReplyBody(message, attachments)
        val call = uiApiService.sendReply(
            createBeaconAuthHeader(), Beacon.beaconId(), conversationId, replyBody
        )

        val response = call.awaitResponse()

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    /**
     * Posts the user's name and attributes, then returns only the status field of the reply.
     */
    override suspend fun identifyCustomer(beaconUser: BeaconUser): BeaconCustomerStatus {
        val customerBody = BeaconCustomerBody(beaconUser.name, beaconUser.attributes)
        val call = uiApiService.identifyCustomer(
            createBeaconAuthHeader(), Beacon.beaconId(), customerBody
        )

        val response = call.awaitResult()
        return when (response) {
            is Ok -> {
                response.value.status
            }
            is Error -> {
                throw response.exception
            }
            is Exception -> {
                throw response.exception
            }
        }
    }

    /**
     * Builds the header on every call, so changes to Beacon.email, signature or authType apply to
     * the next request. The DeviceId form, which uses installId, is chosen when authType is basic
     * or the signature is empty; otherwise the header carries the signature. Only email plus one
     * of those two values is ever sent.
     */
    private fun createBeaconAuthHeader(): String {
        val email = Beacon.email()
        val signature = Beacon.signature()
        val useBasicAuth =
            (Beacon.authType() == BeaconAuthType.basic) || signature.isEmpty()

        return if (useBasicAuth) {
            val deviceId = Beacon.installId()
            "Beacon Email=${email},DeviceId=${deviceId}"
        } else {
            "Beacon Email=${email},Signature=${signature}"
        }
    }


    /**
     * The companion is a SingletonHolder whose factory lambda unpacks the pair into the UI service
     * and the core service, in that order.
     */
    companion object : SingletonHolder<RemoteApiClient, Pair<BeaconUiApiService, BeaconApiService>>(
        { RemoteApiClient(it.first, it.second) }
    )
}
