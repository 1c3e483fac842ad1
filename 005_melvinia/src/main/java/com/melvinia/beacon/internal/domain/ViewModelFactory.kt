/*
 * Builds the BeaconViewModel for one Beacon screen: the Screen given at construction picks a
 * reducer, and create wraps that reducer in a BeaconViewModel. Each reducer getter gets its
 * dependencies from the smaller getters below, which construct repositories, use cases and OkHttp
 * clients on demand and read the datastore, drafts provider and log flag from Beacon. The factory
 * keeps no cached fields, so each create call builds a new object graph, apart from whatever the
 * getInstance calls and the TimelineTracker object hold.
 */
package com.melvinia.beacon.internal.domain

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconDraftsProvider
import com.melvinia.beacon.internal.api.BeaconUiApiService
import com.melvinia.beacon.internal.api.RemoteApiClient
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.data.BeaconInternalRepository
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.domain.activity.TimelineTracker
import com.melvinia.beacon.internal.domain.article.BeaconArticleReducer
import com.melvinia.beacon.internal.domain.attachments.AttachmentsService
import com.melvinia.beacon.internal.domain.attachments.BeaconAttachmentsReducer
import com.melvinia.beacon.internal.domain.attachments.BeaconAttachmentsService
import com.melvinia.beacon.internal.domain.chat.BeaconChatReducer
import com.melvinia.beacon.internal.domain.config.BeaconConfigReducer
import com.melvinia.beacon.internal.domain.config.GetBeaconConfigUseCase
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationReducer
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyReducer
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconReplyService
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsReducer
import com.melvinia.beacon.internal.domain.search.BeaconSearchReducer
import com.melvinia.beacon.internal.domain.send.BeaconSendMessageReducer
import com.melvinia.beacon.internal.domain.send.CreateConversationUseCase
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsReducer
import com.melvinia.beacon.internal.domain.suggestions.GetSuggestionsUseCase
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.BeaconViewStateReducer

import okhttp3.OkHttpClient

/**
 * Meant to be handed to ViewModelProvider; context is used only to configure the OkHttp clients.
 */
class ViewModelFactory(
    val screen: Screen,
    val context: Context
) :
    ViewModelProvider.Factory {

    /**
     * Each constant maps to exactly one reducer in create, and because that when is an exhaustive
     * expression, a new constant will not compile until it gets a branch there.
     */
    enum class Screen {
        CONFIG,
        SUGGESTIONS,
        SEARCH,
        SEND_MESSAGE,
        CHAT,
        ARTICLE,
        CONVERSATIONS,
        CONVERSATION,
        COMPOSE_REPLY
    }

    /**
     * Client for the UI api service: the builder is asked to add its authentication interceptor,
     * and logging follows Beacon.logsEnabled() at the moment of the call.
     */
    private fun getHttpClientWithAuthInterceptor(): OkHttpClient {
        return BeaconOkHttpClientBuilder(useAuthenticationInterceptor = true)
            .withContext(context)
            .withLogsEnabled(Beacon.logsEnabled())
            .build()
    }

    /**
     * Same setup without the authentication interceptor, used for the core BeaconApiService.
     */
    private fun getHttpClient(): OkHttpClient {
        return BeaconOkHttpClientBuilder(useAuthenticationInterceptor = false)
            .withContext(context)
            .withLogsEnabled(Beacon.logsEnabled())
            .build()
    }

    private fun getDatastore(): BeaconDatastore {
        return Beacon.datastore()
    }

    private fun getDraftsProvider(): BeaconDraftsProvider {
        return Beacon.draftsProvider()
    }

    /**
     * Pairs the authenticated UI service with the unauthenticated core service; both OkHttp
     * clients are built on every call, even when getInstance returns an existing client.
     */
    private fun getApiClient(): RemoteApiClient {
        return RemoteApiClient.getInstance(
            Pair(
                BeaconUiApiService.Factory.create(getHttpClientWithAuthInterceptor()),
                BeaconApiService.Factory.create(getHttpClient())
            )
        )
    }

    /**
     * Returns the TimelineTracker object itself, so every reducer given the tracker records into
     * the same event set.
     */
    private fun getTracker(): TimelineTracker {
        return TimelineTracker
    }

    /**
     * A new repository on each call, backed by the api client and Beacon's datastore.
     */
    private fun getRepository(): InternalRepository {
        return BeaconInternalRepository(
            getApiClient(),
            getDatastore()
        )
    }

    private fun getAttachmentsService(): AttachmentsService {
        return BeaconAttachmentsService.getInstance(getApiClient())
    }

    private fun getConversationService(): BeaconReplyService {
        return BeaconReplyService.getInstance(getApiClient())
    }

    // Use cases
    private fun getCreateConversationUseCase(): CreateConversationUseCase {
        return CreateConversationUseCase(getApiClient(), getDatastore(), getTracker())
    }

    private fun getGetBeaconConfigUseCase(): GetBeaconConfigUseCase {
        return GetBeaconConfigUseCase(getDatastore(), getRepository(), getApiClient())
    }

    private fun getGetSuggestionsUseCase(): GetSuggestionsUseCase {
        return GetSuggestionsUseCase(getDatastore(), getRepository())
    }

    // reducers
    private fun getConfigReducer(): BeaconViewStateReducer {
        return BeaconConfigReducer(getGetBeaconConfigUseCase(), getDatastore())
    }

    private fun getChatReducer(): BeaconViewStateReducer {
        return BeaconChatReducer(getRepository())
    }

    private fun getSuggestionsReducer(): BeaconViewStateReducer {
        return BeaconSuggestionsReducer(getGetSuggestionsUseCase())
    }

    /**
     * The send-message reducer gets its own BeaconAttachmentsReducer, built through
     * getAttachmentsReducer.
     */
    private fun getSendMessageReducer(): BeaconViewStateReducer {
        return BeaconSendMessageReducer(
            getDatastore(),
            getAttachmentsReducer(),
            getRepository(),
            getCreateConversationUseCase()
        )
    }

    private fun getArticleReducer(): BeaconViewStateReducer {
        return BeaconArticleReducer(
            repository = getRepository(),
            timelineTracker = getTracker()
        )
    }

    private fun getConversationsReducer(): BeaconViewStateReducer {
        return BeaconConversationsReducer(
            datastore = getDatastore(),
            repository = getRepository()
        )
    }

    private fun getSearchReducer(): BeaconViewStateReducer {
        return BeaconSearchReducer(
            repository = getRepository(),
            timelineTracker = getTracker()
        )
    }

    /**
     * Conversation and compose-reply reducers each get a separate BeaconAttachmentsReducer, but
     * both wrap the service from BeaconAttachmentsService.getInstance.
     */
    private fun getConversationReducer(): BeaconViewStateReducer {
        return BeaconConversationReducer(
            repository = getRepository(),
            attachmentsReducer = getAttachmentsReducer(),
            draftsProvider = getDraftsProvider()
        )
    }

    private fun getReplyReducer(): BeaconViewStateReducer {
        // The repository argument here receives the RemoteApiClient directly rather than an
        // InternalRepository.
        return BeaconComposeReplyReducer(
            service = getConversationService(),
            attachmentsReducer = getAttachmentsReducer(),
            repository = getApiClient(),
            datastore = getDatastore(),
            draftsProvider = getDraftsProvider()
        )
    }

    private fun getAttachmentsReducer(): BeaconAttachmentsReducer {
        return BeaconAttachmentsReducer(getAttachmentsService())
    }

    /**
     * The result depends only on screen, not on modelClass; since every branch yields a
     * BeaconViewModel, the unchecked cast to T holds when the requested class is BeaconViewModel
     * or a supertype of it.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        val model: ViewModel? = when (screen) {
            Screen.CONFIG -> BeaconViewModel(getConfigReducer())
            Screen.SUGGESTIONS -> BeaconViewModel(getSuggestionsReducer())
            Screen.SEARCH -> BeaconViewModel(getSearchReducer())
            Screen.SEND_MESSAGE -> BeaconViewModel(getSendMessageReducer())
            Screen.CHAT -> BeaconViewModel(getChatReducer())
            Screen.ARTICLE -> BeaconViewModel(getArticleReducer())
            Screen.CONVERSATIONS -> BeaconViewModel(getConversationsReducer())
            Screen.CONVERSATION -> BeaconViewModel(getConversationReducer())
            Screen.COMPOSE_REPLY -> BeaconViewModel(getReplyReducer())
        }
        // model cannot be null here because every branch constructs a BeaconViewModel, so the !!
        // never throws.
        return model!! as T
    }
}
