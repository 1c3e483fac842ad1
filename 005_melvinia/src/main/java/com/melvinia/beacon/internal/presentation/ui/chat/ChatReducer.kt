package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.attachment.download.AttachmentDownloader
import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.chat.domain.ChatEventSender
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatState
import com.melvinia.beacon.chat.init.ChatAttachmentSender
import com.melvinia.beacon.chat.init.ChatEndApiCaller
import com.melvinia.beacon.chat.init.ChatEventLimiter
import com.melvinia.beacon.chat.init.ChatMessageSender
import com.melvinia.beacon.chat.init.ChatResetter
import com.melvinia.beacon.chat.init.ChatSessionStarter
import com.melvinia.beacon.chat.init.EmailSubmitUseCase
import com.melvinia.beacon.chat.init.InitChatUseCase
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult
import com.melvinia.beacon.chat.init.PendingChatNotifier
import com.melvinia.beacon.chat.init.RealtimeUserSubscriber
import com.melvinia.beacon.chat.init.TypingEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeConnector
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.ChatViewState.ChatEndedReason
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.mapToUi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Drives the chat screen. On OnCreate it initialises the chat, and from then on it follows the
 * stored chat events and the chat state, and hands the screen's requests to the chat use cases.
 * The work runs on ioContext; states and effects are posted on the main thread.
 */
internal class ChatReducer(
    private val datastore: BeaconDatastore,
    private val stringResolver: BeaconStrings,
    private val initChatUseCase: InitChatUseCase,
    private val chatStateManager: ChatStateManager,
    private val chatLocalStore: ChatLocalStore,
    private val chatEventRepository: ChatEventRepository,
    private val chatEventMapper: ChatEventMapper,
    private val chatSessionStarter: ChatSessionStarter,
    private val chatMessageSender: ChatMessageSender,
    private val chatAttachmentSender: ChatAttachmentSender,
    private val attachmentHelper: AttachmentHelper,
    private val chatEventLimiter: ChatEventLimiter,
    private val attachmentDownloader: AttachmentDownloader,
    private val emailSubmitUseCase: EmailSubmitUseCase,
    private val chatEndApiCaller: ChatEndApiCaller,
    private val realtimeUserSubscriber: RealtimeUserSubscriber,
    private val pendingChatNotifier: PendingChatNotifier,
    private val chatResetter: ChatResetter,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconApi: BeaconApi,
    private val helpBot: ChatEventSender,
    private val helpBotTyping: TypingEventHandler,
    private val realtimeConnector: RealtimeConnector,
    private val ioContext: CoroutineContext = Dispatchers.IO,
    mainContext: CoroutineContext = Dispatchers.Main
) : BaseViewStateReducer<ChatViewEvent, ChatViewState, ChatEffect>() {

    /**
     * Not tied to the screen, so work started just before the screen closes (ending the chat, for
     * one) still completes. Failures are logged.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + mainContext + CoroutineExceptionHandler { _, throwable ->
            Timber.e(throwable, "Chat error")
        }
    )

    /**
     * The reducer lives as long as its view model, so a recreated screen (a rotation) keeps the
     * chat as it is instead of initialising it again.
     */
    private var initStarted = false

    /**
     * Chat state updates are applied only once the chat has been initialised: until then the
     * state holds what the previous chat left, and the initialisation settles it.
     */
    private var initialised = false

    override fun initialState(): ChatViewState = ChatViewState.EMPTY

    /**
     * The screen's lifecycle owner observes the stored events and the chat state; each change is
     * reduced as an action of its own.
     */
    override fun onCreate(owner: LifecycleOwner) {
        chatEventRepository.observeEventsWithAuthor().observe(owner, Observer { events ->
            reduce(ChatViewEvent.ChatEventsReceived(events), currentState())
        })
        chatStateManager.state.observe(owner, Observer { update ->
            reduce(ChatViewEvent.ChatStateUpdateReceived(update), currentState())
        })
    }

    override fun reduce(action: ChatViewEvent, state: ChatViewState) {
        when (action) {
            is ChatViewEvent.OnCreate -> start(action.chatEnded, state)
            is ChatViewEvent.SendMessage -> sendMessage(action.message)
            is ChatViewEvent.SendSelectedAttachment -> sendAttachment(action.fileUri, state)
            is ChatViewEvent.ResendFailedMessage -> resendEvent(action.id)
            is ChatViewEvent.ResendFailedAttachment -> resendEvent(action.id)
            is ChatViewEvent.ExitChatClick -> exitChat(action.fromBack, state)
            is ChatViewEvent.OpenAttachment -> openAttachment(action.attachment)
            is ChatViewEvent.SaveEmail -> saveEmail(action.email)
            is ChatViewEvent.ChatStateUpdateReceived -> onChatStateUpdate(action.update, state)
            is ChatViewEvent.ChatEventsReceived ->
                postState(state.copy(events = action.events.mapToUi(chatEventMapper)))
            is ChatViewEvent.StartChat -> launch { startChat() }
            is ChatViewEvent.OpenEmailForm -> sendEvent(ChatEffect.StartSendMessage)
            is ChatViewEvent.ShowAttachmentPicker -> sendEvent(ChatEffect.ShowPicker)
            is ChatViewEvent.RetryConnection -> retryConnection(state)
            is ChatViewEvent.ClearInput -> sendEvent(ChatEffect.ClearInput)
            is ChatViewEvent.DismissKeyboard -> sendEvent(ChatEffect.HideKeyboard)
            is ChatViewEvent.StartTyping -> sendTyping(true)
            is ChatViewEvent.StopTyping -> sendTyping(false)
            is ChatViewEvent.RequestEndChat -> closeRating(state)
            is ChatViewEvent.EndChat -> launch { io { chatEndApiCaller.endChatViaApi() } }
            // The screen closes and the chat goes on; its replies come as notifications.
            is ChatViewEvent.HideChat -> Timber.d("Chat minimized")
        }
    }

    private fun start(chatEnded: Boolean, state: ChatViewState) {
        if (initStarted) return
        initStarted = true
        postState(state.copy(chatEndedFromNotification = chatEnded))
        // The chat is on screen, so its notification goes.
        pendingChatNotifier.showPendingNotification()
        // A chat that ended from a notification is known locally already; otherwise the remote
        // chat is checked.
        initChat(fromCache = chatEnded)
    }

    private fun initChat(fromCache: Boolean) = launch {
        val result = try {
            io { initChatUseCase.initChat(fromCache) }
        } catch (throwable: Throwable) {
            Timber.e(throwable, "Chat could not be initialised")
            postState(
                currentState().copy(
                    chatViewStateUpdate = ChatEvent.ENDED,
                    chatEndedReason = ChatEndedReason.UnrecoverableError(throwable)
                )
            )
            return@launch
        }
        when (result) {
            is InitResult.Initial -> if (chatStateManager.isActive) {
                // A chat that waits for an agent.
                postState(
                    currentState().copy(
                        chatViewStateUpdate = ChatEvent.AWAITING_AGENT,
                        agents = result.agents,
                        enableAttachments = datastore.contactFormOptions.allowAttachments
                    )
                )
            } else {
                // A new chat: what the previous one left (its id, token and rows) goes.
                io {
                    chatResetter.resetChat()
                    chatStateManager.reset()
                }
                postState(
                    currentState().copy(
                        chatViewStateUpdate = ChatEvent.AGENTS_LOADED,
                        agents = result.agents
                    )
                )
                // Launched on its own, so the chat is initialised while the help bot types.
                launch { helpBotSays { helpBot.sendGreeting() } }
            }
            is InitResult.Started -> {
                // Loaded before the state is read, so the events that arrive meanwhile stay.
                val agents = loadAgents()
                postState(
                    currentState().copy(
                        chatViewStateUpdate = ChatEvent.AGENT_ASSIGNED,
                        agents = agents,
                        assignedAgent = result.assignedAgent,
                        enableAttachments = result.attachmentsEnabled
                    )
                )
            }
            is InitResult.Finished -> postState(endedState(currentState(), result.reason))
        }
        initialised = true
    }

    private fun onChatStateUpdate(update: ChatState, state: ChatViewState) {
        if (!initialised) return
        when (update) {
            // The state is reset when the assigned agent leaves the chat.
            is ChatState.Initial -> if (state.assignedAgent != null) {
                postState(
                    state.copy(chatViewStateUpdate = ChatEvent.AGENT_LEFT, assignedAgent = null)
                )
            }
            is ChatState.MissingEmail -> {
                postState(
                    state.copy(
                        chatViewStateUpdate = ChatEvent.MISSING_EMAIL,
                        emailRequired = true,
                        composerVisible = true
                    )
                )
                launch { helpBotSays { helpBot.sendClosingMessage() } }
            }
            is ChatState.Created -> postState(
                state.copy(chatViewStateUpdate = ChatEvent.CHAT_CREATION_UPDATE)
            )
            is ChatState.AwaitingAgent -> if (state.chatViewStateUpdate != ChatEvent.AWAITING_AGENT) {
                postState(
                    state.copy(
                        chatViewStateUpdate = ChatEvent.AWAITING_AGENT,
                        enableAttachments = datastore.contactFormOptions.allowAttachments
                    )
                )
                launch { helpBotSays { helpBot.sendFollowUp() } }
            }
            is ChatState.Started -> {
                val agent = chatEventMapper.toAuthorUi(update.agent)
                postState(
                    state.copy(
                        chatViewStateUpdate = ChatEvent.AGENT_ASSIGNED,
                        assignedAgent = agent,
                        enableAttachments = datastore.contactFormOptions.allowAttachments
                    )
                )
                if (state.assignedAgent == null) {
                    sendEvent(ChatEffect.ShowAgentAssignedSnack(agent.displayName.orEmpty()))
                }
            }
            is ChatState.Finished -> if (!state.isChatEnded && state.chatViewStateUpdate != ChatEvent.RATE_CHAT) {
                postState(endedState(state, update.reason))
                if (update.reason == ChatEndReason.AGENT_END_CHAT) {
                    sendEvent(ChatEffect.ShowChatEndedSnack)
                }
            }
            is ChatState.Idle -> Unit
        }
    }

    /**
     * A chat that had an agent is rated first when ratings are on. The two unassigned reasons
     * have their own endings; every other ending is the default one.
     */
    private fun endedState(state: ChatViewState, reason: ChatEndReason): ChatViewState =
        when (reason) {
            ChatEndReason.NOT_FINISHED -> state
            ChatEndReason.USER_END_CHAT_UNASSIGNED -> state.copy(
                chatViewStateUpdate = ChatEvent.ENDED,
                chatEndedReason = ChatEndedReason.EndedByUser
            )
            ChatEndReason.STALE_UNASSIGNED -> state.copy(
                chatViewStateUpdate = ChatEvent.ENDED,
                chatEndedReason = ChatEndedReason.EndedByAgent
            )
            else -> if (state.assignedAgent != null && datastore.chatConfig.ratingsEnabled) {
                state.copy(chatViewStateUpdate = ChatEvent.RATE_CHAT, isRatingChat = true)
            } else {
                state.copy(chatViewStateUpdate = ChatEvent.ENDED, chatEndedReason = defaultEnding())
            }
        }

    private fun defaultEnding() = ChatEndedReason.Default(
        showEmailTranscriptMessage = datastore.chatConfig.emailTranscriptEnabled && datastore.userHasEmail(),
        showViewConversationButton = datastore.hasPreviousConversations
    )

    /**
     * The rating was sent or skipped, so the chat shows its ending.
     */
    private fun closeRating(state: ChatViewState) {
        if (!state.isRatingChat) return
        postState(
            state.copy(
                chatViewStateUpdate = ChatEvent.ENDED,
                isRatingChat = false,
                chatEndedReason = defaultEnding()
            )
        )
    }

    /**
     * A chat in progress asks whether to end it, a rating in progress is skipped, and anything
     * else just closes the screen.
     */
    private fun exitChat(fromBack: Boolean, state: ChatViewState) {
        when {
            state.chatViewStateUpdate == ChatEvent.RATE_CHAT -> sendEvent(ChatEffect.SkipRating)
            chatStateManager.isActive && !state.isChatEnded -> sendEvent(ChatEffect.ShowEndChatDialog)
            else -> postState(
                state.copy(
                    chatViewStateUpdate = ChatEvent.ENDED,
                    chatEndedReason = ChatEndedReason.UserClosedChatNotInProgress(fromBack)
                )
            )
        }
    }

    /**
     * The first message of a chat (no chat id yet) waits for the chat, which is started here.
     */
    private fun sendMessage(message: String) {
        if (message.isBlank()) return
        sendEvent(ChatEffect.ClearInput)
        launch {
            io { chatMessageSender.sendMessage(message) }
            if (chatLocalStore.draftMessage.isEmpty()) {
                startChat()
            }
        }
    }

    private fun saveEmail(email: String) = launch {
        when (io { emailSubmitUseCase.submitEmail(email) }) {
            EmailSubmitUseCase.EmailSubmitResult.Success -> {
                sendEvent(ChatEffect.ClearInput)
                postState(currentState().copy(emailRequired = false))
                startChat()
            }
            EmailSubmitUseCase.EmailSubmitResult.InvalidEmail -> helpBotSays { helpBot.sendIntroMessage() }
        }
    }

    /**
     * Creates the chat, unless it is being created already. When that fails the composer offers a
     * retry; a 401 asks for the email instead.
     */
    private suspend fun startChat() {
        if (currentState().isCreatingChat) return
        postState(currentState().copy(isCreatingChat = true))
        try {
            io {
                chatSessionStarter.startChat(datastore.userHasEmail())
                // A created chat follows its agent's side in real time.
                if (chatStateManager.isActive) realtimeConnector.connect()
            }
            postState(currentState().copy(isCreatingChat = false))
        } catch (throwable: Throwable) {
            postState(currentState().copy(isCreatingChat = false, composerVisible = false))
            io {
                chatErrorHandler.handleErrorWithCallback(throwable) {
                    Timber.e(it, "Chat could not be started")
                }
            }
        }
    }

    private fun retryConnection(state: ChatViewState) {
        postState(state.copy(composerVisible = true))
        launch {
            if (chatLocalStore.draftMessage.isEmpty()) {
                startChat()
            }
        }
    }

    /**
     * Attachments go only to a created chat that allows them, within the chat's attachment limit.
     */
    private fun sendAttachment(uri: Uri, state: ChatViewState) {
        if (!state.enableAttachments) {
            Timber.w("Attachments are not enabled for this chat")
            return
        }
        if (chatEventLimiter.checkChatLimit(state.events) == ChatEventLimiter.LimitResult.Limited) {
            sendEvent(ChatEffect.AttachmentUploadError(InvalidFileLocation(stringResolver.getChatMaxAttachmentsReached())))
            return
        }
        sendEvent(ChatEffect.ShowLoading)
        launch {
            try {
                val attachment = io { attachmentHelper.prepareAttachment(uri) }
                io { chatAttachmentSender.sendAttachment(attachment.uri, attachment.documentFileCompat) }
                sendEvent(ChatEffect.HideLoading)
            } catch (exception: AttachmentUploadException) {
                sendEvent(ChatEffect.AttachmentUploadError(exception))
            } catch (exception: Exception) {
                // The file could not be read from where it is.
                Timber.w(exception, "Attachment could not be read")
                sendEvent(ChatEffect.AttachmentUploadError(InvalidFileLocation(stringResolver.chatAttachmentUploadError)))
            }
        }
    }

    private fun resendEvent(eventId: String) = launch {
        try {
            io { chatEventRepository.retryEvent(eventId) }
        } catch (throwable: Throwable) {
            chatErrorHandler.handleError(throwable)
        }
    }

    private fun openAttachment(attachment: ChatMediaUi) = launch {
        when (val result = io { attachmentDownloader.download(attachment) }) {
            is AttachmentDownloader.DownloadResult.AttachmentDownloadSuccess ->
                sendEvent(ChatEffect.OpenLocalFile(result.localUri))
            is AttachmentDownloader.DownloadResult.Failure ->
                Timber.w("Attachment ${attachment.name} could not be downloaded")
        }
    }

    private fun sendTyping(isTyping: Boolean) = launch {
        io { realtimeUserSubscriber.subscribeRealtimeUser(isTyping) }
    }

    /**
     * Failures are logged, so the agents line stays empty rather than failing the chat.
     */
    private suspend fun loadAgents(): List<BeaconAgent> =
        try {
            io { beaconApi.getAgents() }
        } catch (throwable: Throwable) {
            Timber.w(throwable, "Agents could not be loaded")
            emptyList()
        }

    /**
     * The help bot "types" for a moment, then its message takes the place of the typing row.
     */
    private suspend fun helpBotSays(message: suspend () -> Unit) {
        io { helpBotTyping.updateTypingIndicator(true) }
        delay(HELP_BOT_TYPING_MILLIS)
        io { message() }
    }

    private fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    private suspend fun <T> io(block: suspend CoroutineScope.() -> T): T = withContext(ioContext, block)

    private companion object {
        const val HELP_BOT_TYPING_MILLIS = 1000L
    }
}
