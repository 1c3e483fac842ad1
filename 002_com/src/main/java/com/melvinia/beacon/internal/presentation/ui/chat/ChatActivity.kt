/*
 * Runs the chat screen as the view side of an MVI loop: user input becomes ChatViewEvent
 * dispatches to a reducer view model, and the view model answers with ChatViewState renders and
 * one-shot ChatEffect reactions. onCreate sets the layout, binds the view to the view model,
 * dispatches OnCreate with the notification flag, starts the foreground monitor and then builds
 * the views. renderState always refreshes the message list, then draws the rating, ended or
 * live-chat layout depending on chatViewStateUpdate. Back, header and dialog actions do not close
 * the screen themselves; they send events, and the view model replies with an end state or effect
 * that finishes the activity.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.FileTooLarge
import com.melvinia.beacon.internal.domain.model.InvalidExtension
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.domain.model.NetworkException
import com.melvinia.beacon.internal.core.event.EventObserver
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.FullScreenImageActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.dataUri
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.views.openFileFromUri
import com.melvinia.beacon.internal.presentation.extensions.views.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.views.scrollToEnd
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.attachment.ChatAdapter
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingView
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.AskTransitions
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.databinding.ChatHeaderBinding
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import timber.log.Timber
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

/**
 * Also receives the end-chat dialog callbacks, onHideChat and onEndChat, from
 * EndChatDialogFragment.
 */
internal class ChatActivity : BaseActivity(), MviView<ChatViewEvent, ChatViewState, ChatEffect>,
    EndChatDialogFragment.EndChatDialogListener {

    /**
     * Koin resolves this with the "CHAT_SCREEN" qualifier, so a view model definition under that
     * name must be registered.
     */
    override val viewModel: ReducerViewModel<ChatViewEvent, ChatViewState, ChatEffect> by viewModel(named("CHAT_SCREEN"))

    /**
     * LazyThreadSafetyMode.NONE does no locking, so the binding must only be read from the main
     * thread.
     */
    val binding by lazy(LazyThreadSafetyMode.NONE) {
        ChatHeaderBinding.inflate(layoutInflater)
    }

    /**
     * Starts watching this activity's lifecycle in onCreate through observe(this).
     */
    private val foregroundStatusMonitor: ChatActivityForegroundStatusMonitor by inject()

    /**
     * Built on first use from the binding's motion layout; the header and rating views both get
     * this same instance, so they drive one MotionLayout.
     */
    private val motionController by lazy {
        ChatMotionSceneDelegate(binding.chatMotionLayout)
    }

    /**
     * These are assigned in initViews, which refreshToolbar in onCreate calls. Reading them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatHeaderView: ChatHeaderView
    private lateinit var chatRatingView: ChatRatingView
    private lateinit var endChatBottomDialogFragment: EndChatDialogFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view is set before binding, so views exist when the first state or effect
        // arrives.
        setContentView(binding.root)
        MviView.MviViewBinder.bindView(this, this)

        // A missing extras bundle or missing key both yield false, so a plain launch is treated as
        // a chat that has not ended.
        viewModel.dispatch(
            ChatViewEvent.OnCreate(
                chatEnded = intent.extras?.getBoolean("com.melvinia.beacon.ui.EXTRA_NOTIFICATION_CHAT_ENDED") ?: false
            )
        )

        foregroundStatusMonitor.observe(this)
        refreshToolbar()
    }

    /**
     * Header and rating view state are written before super so they go into the same bundle the
     * framework saves.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        chatHeaderView.saveState(outState)
        chatRatingView.saveViewState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // super runs first so the view hierarchy is restored before the header and rating views
        // read their own keys.
        super.onRestoreInstanceState(savedInstanceState)
        chatHeaderView.restoreState(savedInstanceState)
        chatRatingView.restoreViewState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1009: a file was picked to be sent as an attachment
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            // dataUri is read on a nullable Intent; a null result means no file was returned, and
            // nothing is dispatched.
            val fileUri: Uri? = data.dataUri
            if (fileUri != null) {
                viewModel.dispatch(ChatViewEvent.SendSelectedAttachment(fileUri))
            }
        }
    }

    override fun applyColors() {
        super.applyColors()
        // super runs first, then the chat list gets the Beacon colors on top.
        binding.chatHistoryRecycler.applyBeaconColor(beaconColors)
    }

    /**
     * Left empty because the chat views take their texts from stringResolver when they are shown.
     */
    override fun applyStrings() = Unit

    override fun renderState(state: ChatViewState, restoring: Boolean) {
        // The event list is submitted on every state before the branch, so history stays current
        // in the rating and ended layouts too.
        chatAdapter.submitEvents(state.events)

        // Example: chatViewStateUpdate AGENT_LEFT is neither RATE_CHAT nor ENDED, so it falls to
        // the else branch and renderHeader shows the agent-left header.
        when (state.chatViewStateUpdate) {
            ChatEvent.RATE_CHAT -> renderRating(state)
            ChatEvent.ENDED -> renderEndState(state)

            else -> {
                renderHeader(state)
                renderContent(state)
            }
        }
    }

    /**
     * This `when` is an expression with no else branch, so a new ChatEffect subtype will not
     * compile until it gets a branch here.
     */
    override fun reactTo(event: ChatEffect): Unit = when (event) {
        is ChatEffect.ClearInput -> binding.chatBottomBar.clearInput()
        is ChatEffect.ShowPicker -> openFileSelector()
        is ChatEffect.HideKeyboard -> binding.root.hideKeyboard()
        is ChatEffect.ShowLoading -> binding.chatBottomBar.showLoading(true)
        is ChatEffect.HideLoading -> binding.chatBottomBar.showLoading(false)
        is ChatEffect.AttachmentUploadError -> showAttachmentError(event.exception)
        is ChatEffect.OpenLocalFile -> openFileFromUri(event.uri)
        is ChatEffect.ShowChatEndedSnack -> showChatEndedSnack()
        is ChatEffect.ShowAgentAssignedSnack -> showAgentAssignedSnack(event.agentName)
        is ChatEffect.ShowEndChatDialog -> showEndChatDialog()
        is ChatEffect.SkipRating -> chatRatingView.onSkipRating()
        is ChatEffect.OpenConversations -> goToConversations()
        is ChatEffect.StartSendMessage -> startSendMessage()
    }

    /**
     * super is not called, so back never closes the screen directly. The view model decides
     * through ExitChatClick with fromBack set to true.
     */
    override fun onBackPressed() {
        requestClose(fromBack = true)
    }

    /**
     * "Minimize chat": the view model is told first, then the Beacon is closed.
     */
    override fun onHideChat() {
        viewModel.dispatch(ChatViewEvent.HideChat)
        onChatSetupComplete()
    }

    override fun onEndChat() {
        viewModel.dispatch(ChatViewEvent.EndChat)
    }

    /**
     * Every finish in this class, including those from startSendMessage and goToConversations,
     * plays the back transition afterwards.
     */
    override fun finish() {
        super.finish()
        AskTransitions.transitionBack(this)
    }

    private fun startSendMessage() {
        // The chat is finished right after so it does not stay below the send-message screen.
        startActivity(SendMessageActivity.createIntent(this))
        finish()
    }

    private fun showAttachmentError(attachmentUploadException: AttachmentUploadException) {
        // Each upload failure maps to its own snack text; an InvalidExtension without a document
        // shows an empty extension, and an InvalidFileLocation with a null message shows nothing.
        when (attachmentUploadException) {
            is FileTooLarge -> binding.chatSnackCoordinator
                .snack(stringResolver.attachmentTooLarge())
            is InvalidExtension -> binding.chatSnackCoordinator
                .snack(
                    stringResolver.attachmentInvalidExtension(
                        attachmentUploadException.documentFileCompat?.extension().orEmpty()
                    )
                )
            is InvalidFileLocation -> attachmentUploadException.message?.let {
                binding.chatSnackCoordinator.snack(it)
            }
            is NetworkException -> binding.chatSnackCoordinator.snack(stringResolver.networkError())
        }
        // Loading is switched off after the when, so it stops whichever branch ran, even when no
        // snack was shown.
        binding.chatBottomBar.showLoading(false)
    }

    override fun initViews() {

        // Both the back and exit header buttons request a close with fromBack false, unlike the
        // hardware back button.
        chatHeaderView = ChatHeaderView.create(this, motionController).apply {
            setOnBackClickListener { requestClose() }
            setOnExitClickListener { requestClose() }
        }

        endChatBottomDialogFragment = EndChatDialogFragment.newInstance()

        // A failed message is resent by its chat id, while a failed attachment is retried by its
        // eventId through onAttachmentRetry.
        chatAdapter = ChatAdapter(
            messageFailToDeliverCallback = { chat -> viewModel.dispatch(ChatViewEvent.ResendFailedMessage(chat.id)) },
            onOpenAttachment = { chat -> viewModel.dispatch(ChatViewEvent.OpenAttachment(chat)) },
            attachmentUploadFailsListener = ::onAttachmentRetry,
            onImageTap = ::openFullScreenImageActivity
        )
        // The observer is registered before the adapter is attached, so the first submitted list
        // already scrolls the history to its end.
        chatAdapter.registerAdapterDataObserver(adapterDataObserver)
        binding.chatHistoryRecycler.adapter = chatAdapter

        chatRatingView = ChatRatingView.create(this, motionController)
        // Any event from the rating view is treated as a request to end the chat.
        chatRatingView.getEvents().observe(this, EventObserver { requestEndChat() })
    }

    private fun onAttachmentRetry(chatMessage: ChatMediaUi) {
        viewModel.dispatch(ChatViewEvent.ResendFailedAttachment(chatMessage.eventId))
    }

    private fun renderHeader(state: ChatViewState) {
        // An assigned agent takes precedence; only with none does the header show the agent list,
        // in its agent-left form when the update is AGENT_LEFT.
        with(chatHeaderView) {
            val agent = state.assignedAgent
            when {
                agent == null -> {
                    val agents = state.agents
                    when (state.chatViewStateUpdate) {
                        ChatEvent.AGENT_LEFT -> showAgentLeft(agents)
                        else -> chatHeaderView.showAgents(agents)
                    }
                }

                else -> showAssignedAgent(agent)
            }
        }
    }

    private fun renderContent(state: ChatViewState) {
        // Visibility is reset on every live render so an error or ended view left from an earlier
        // state does not stay on screen.
        binding.chatMessageErrorView.hide()
        binding.chatEndedView.hide()
        binding.chatHistoryRecycler.show()

        val onRetryClicked = {
            viewModel.dispatch(ChatViewEvent.RetryConnection)
        }

        val onInputStateChanged: (isTyping: Boolean) -> Unit = { setTyping(it) }
        // The input text is read at click time, but emailRequired is captured from this render's
        // state.
        val onSendMessageClicked = {
            sendMessage(binding.chatBottomBar.getMessageInput(), state.emailRequired)
        }

        // The composer listeners are handed over again on every render, so they always carry the
        // latest state.
        binding.chatBottomBar.show(
            show = state.composerVisible,
            onRetryClicked = onRetryClicked,
            emailRequired = state.emailRequired,
            onInputStateChanged = onInputStateChanged,
            onSendMessageClicked = onSendMessageClicked,
            onSendAttachment = ::sendKeyboardAttachment
        )
    }

    private fun goToConversations() {
        // Finishing after the start keeps the chat out of the back stack below the conversations
        // list.
        ConversationsActivity.start(this)
        finish()
    }

    private fun showErrorState(throwable: Throwable) {
        // Chat content is collapsed before the error view is configured and shown in its place.
        hideChatContent()
        binding.chatMessageErrorView
            .setErrorType(BeaconErrorView.ErrorType.BeaconViewStateError(throwable))
            .show()
    }

    private fun hideChatContent() {
        binding.chatHistoryRecycler.hide()
        binding.chatBottomBar.hide()
        binding.chatBottomBar.makeInvisible()
    }

    private fun sendKeyboardAttachment(uri: Uri) {
        viewModel.dispatch(ChatViewEvent.SendSelectedAttachment(uri))
    }

    private fun sendMessage(
        inputText: String,
        emailRequired: Boolean
    ) {
        when {
            emailRequired -> viewModel.dispatch(ChatViewEvent.SaveEmail(inputText))
            else -> viewModel.dispatch(ChatViewEvent.SendMessage(inputText))
        }
    }

    private fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            // Only the typing transitions reach the view model, as StartTyping and StopTyping
            // events.
            viewModel.dispatch(ChatViewEvent.StartTyping)
        } else {
            viewModel.dispatch(ChatViewEvent.StopTyping)
        }
    }

    private fun requestEndChat() {
        viewModel.dispatch(ChatViewEvent.RequestEndChat)
    }

    private fun requestClose(fromBack: Boolean = false) {
        viewModel.dispatch(ChatViewEvent.ExitChatClick(fromBack))
    }

    private fun showEndChatDialog() {
        // Showing the same fragment instance while it is already added throws
        // IllegalStateException, so a repeated ShowEndChatDialog effect is ignored.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment.show(supportFragmentManager, "EndChatDialogFragment")
        }
    }

    private fun renderRating(state: ChatViewState) {
        val assignedAgent = state.assignedAgent
        // With no assigned agent the rating layout is not drawn; a warning is logged and the
        // screen stays as it was.
        if (assignedAgent == null) {
            Timber.w(
                "Assigned agent should not be null. Only previously assigned chats can be rated"
            )
            return
        }
        binding.chatBottomBar.makeInvisible()
        // The header ends without animation here because the rating layout replaces the chat at
        // once.
        chatHeaderView.endChat(shouldAnimate = false)
        chatRatingView.setAssignedAgent(assignedAgent)
    }

    private fun onChatSetupComplete() {
        finishWithResult()
    }

    /**
     * Initialized at construction, so it is already set when initViews registers it from onCreate.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            binding.chatHistoryRecycler.scrollToEnd()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            // Changed items also scroll to the end, so a status update on an older message jumps
            // the list to the bottom.
            binding.chatHistoryRecycler.scrollToEnd()
        }
    }

    /**
     * The chat-ended result, which closes the screens below too, is set only when the close did
     * not come from the back button.
     */
    private fun finishChat(fromBack: Boolean) {
        if (!fromBack) {
            finishWithResult()
        } else {
            finish()
        }
    }

    /**
     * A null end state renders nothing. Every end state first ends the header and collapses the
     * chat content.
     */
    private fun renderEndState(state: ChatViewState) {
        val endState = state.chatEndedReason ?: return
        chatHeaderView.endChat()
        hideChatContent()
        binding.chatMessageErrorView.hide()
        return when (endState) {
            is ChatViewState.ChatEndedReason.UnrecoverableError -> {
                showErrorState(endState.exception)
            }

            is ChatViewState.ChatEndedReason.EndedByAgent -> {
                // An agent-ended chat only offers a plain finish, with no result set for the
                // screens below.
                binding.chatEndedView.renderChatWasNotAssigned {
                    finish()
                }
            }

            is ChatViewState.ChatEndedReason.EndedByUser -> {
                binding.chatEndedView.renderAgentNotAssignedUserLeft {
                    finish()
                }
            }

            is ChatViewState.ChatEndedReason.UserClosedChatNotInProgress -> {
                // Carries fromBack through, so a back-triggered close finishes plainly and other
                // closes finish with the result.
                finishChat(endState.fromBack)
            }

            is ChatViewState.ChatEndedReason.Default -> if (state.chatEndedFromNotification) {
                finishChat(false)
            } else binding.chatEndedView.renderChatEndedSuccessfully(
                endState.showEmailTranscriptMessage,
                endState.showViewConversationButton,
                { finishChat(false) },
                ::goToConversations
            )
        }
    }

    private fun openFullScreenImageActivity(url: String, transitionView: View) {
        // The shared-element name pairs the tapped view with the full-screen image screen, so both
        // sides must use the same name.
        val transitionName = "VIEW_FULL_SCREEN_IMAGE_NAME"
        val options = ActivityOptionsCompat
            .makeSceneTransitionAnimation(this, Pair<View, String>(transitionView, transitionName))

        ActivityCompat.startActivity(this, FullScreenImageActivity.createIntent(this, url), options.toBundle())
    }

    private fun showChatEndedSnack() {
        // Snacks are shown in the chat's coordinator so they sit above the bottom bar layout.
        binding.chatSnackCoordinator.snack(stringResolver.chatEnded())
    }

    private fun showAgentAssignedSnack(agentName: String) {
        // The agent name is put into the connected message by stringResolver.
        binding.chatSnackCoordinator.snack(stringResolver.getChatConnectedMessage(agentName))
    }

    companion object Launcher {
        fun startFrom(activity: Activity) {
            // Started for a result with request code 1011, so the caller's onActivityResult
            // receives what this screen sets on finish.
            activity.startActivityForResult(createIntent(activity), 1011)
        }

        fun createIntent(context: Context): Intent =
            Intent(context, ChatActivity::class.java).apply {
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing chat instance in
                // the task instead of stacking a second chat.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        fun createIntentWithEnded(context: Context, chatEnded: Boolean = false): Intent =
            createIntent(context).apply {
                // The extra is put only when true; leaving it out reads as false in onCreate.
                if (chatEnded) {
                    putExtra("com.melvinia.beacon.ui.EXTRA_NOTIFICATION_CHAT_ENDED", true)
                }
            }
    }
}
