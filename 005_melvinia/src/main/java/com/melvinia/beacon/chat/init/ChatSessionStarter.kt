package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.activity.cache.TimelineEventCache
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.presentation.push.PushTokenRepository
import com.melvinia.beacon.internal.domain.model.TimelineEvent

/**
 * Starts chat sessions: checks whether an email is still required, handles the
 * push subscription and coordinates the session creation.
 */
internal class ChatSessionStarter(
    private val datastore: BeaconDatastore,
    private val chatDatastore: ChatLocalStore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val uploadEventsPostChatCreationUseCase: ChatEventUploader,
    private val tracker: TimelineEventCache,
    private val pushSubscriptionDelegate: PushTokenRepository,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val getChatTokenUseCase: UserNameResolver,
    private val sendChatToServerUseCase: ChatEnvelopeSender
) {
    /**
     * Null unless a push token is registered, so the envelope carries an install id only in that
     * case.
     */
    private val pushInstallId: String?
        get() =
            when {
                datastore.pushTokenRegistered -> datastore.installId
                else -> null
            }

    /**
     * Determines if the user needs to provide an email before starting chat.
     *
     * @param hasEmail Whether the user has provided an email
     * @return true if email is required and missing, false otherwise
     */
    private fun requiresEmailPrompt(hasEmail: Boolean): Boolean =
        datastore.isVisitor &&
            datastore.chatConfig.requireEmail &&
            !hasEmail

    /**
     * Starts the chat session, or reports a missing email if one is required.
     *
     * @param hasEmail Whether the user has provided an email
     */
    suspend fun startChat(hasEmail: Boolean) {
        // Only visitors with requireEmail set and no email are stopped here. Everyone else goes
        // straight to session creation.
        if (requiresEmailPrompt(hasEmail)) {
            chatState.onMissingEmail()
        } else {
            startChatSession()
        }
    }

    internal suspend fun startChatSession() {
        // Identify the customer
        identifyCustomerUseCase.identifyCustomer()

        // Perform push subscription management
        resumeChatSync()

        // Added before getRecentEvents reads the tracker, so it can be part of the posted
        // envelope.
        tracker.add(TimelineEvent.ChatStarted())

        val pushInstallId = pushInstallId
        val name = getChatTokenUseCase.resolveUserName()

        chatDatastore.draftName = name

        val events = tracker.getRecentEvents()
        val chatEnvelope =
            sendChatToServerUseCase.postEnvelope(
                events,
                pushInstallId
            )

        val desktopChat = chatRepository.saveChat(chatEnvelope)

        // Evaluated after the chat is saved, so a user without an email is marked as having no
        // previous conversations.
        datastore.hasPreviousConversations = datastore.userHasEmail()

        // These are cleared only after the envelope is posted and the chat saved. If either call
        // throws, the events and session attributes remain.
        tracker.clear()
        datastore.clearSessionAttributes()
        chatState.onChatCreated()

        // After starting chat, upload the events for the chat's customer
        uploadEventsPostChatCreationUseCase.syncUserEvents(desktopChat.customerId)

        // Signalled only after the events upload returns. A failing upload means awaiting-agent is
        // never reported.
        chatState.onAwaitingAgent()
    }

    internal suspend fun resumeChatSync() {
        // Does nothing when no token is registered.
        pushSubscriptionDelegate.apply {
            if (isRegistered()) {
                unregisterPushToken()
            }
        }
    }
}
