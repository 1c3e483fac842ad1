package com.melvinia.beacon.internal.presentation.ui.chat

import adapter.ChatAdapter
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
import base.BaseActivity
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.FileTooLarge
import com.melvinia.beacon.internal.domain.model.InvalidExtension
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.domain.model.NetworkException
import com.melvinia.beacon.internal.presentation.common.FullScreenImageActivity
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingView
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.common.lifecycle.EventObserver
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import databinding.ChatHeaderBinding
import ext.ActivityUtils
import ext.hideView
import ext.revealView
import ext.scrollToEnd
import ext.showSnackbar
import ext.showView
import model.ChatMediaUi
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import phase.ChatPhase
import recycler.ColoredEdgeEffectFactory
import timber.log.Timber
import transition.ActivityTransitions
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class ChatActivity : BaseActivity(), MviView<RatingEvent, RatingViewState, RatingOutput>,
    EndChatBottomDialogFragment.Listener {

    /**
     * The instance is resolved from Koin under the "CHAT_SCREEN" qualifier, so that name must
     * match the one used where the view model is declared.
     */
    override val viewModel: MviViewModel<RatingEvent, RatingViewState, RatingOutput> by viewModel(named("CHAT_SCREEN"))

    /**
     * The binding is created on first access, which happens in setContentView in onCreate. Without
     * thread-safety locking, it must only be touched from the main thread.
     */
    val binding by lazy(LazyThreadSafetyMode.NONE) {
        ChatHeaderBinding.inflate(layoutInflater)
    }

    private val foregroundStatusMonitor: ChatActivityForegroundStatusMonitor by inject()

    private val motionController by lazy {
        ChatMotionSceneDelegate(binding.chatMotionLayout)
    }

    /**
     * These are assigned in setupViews, which onCreate calls. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatHeaderView: ChatHeaderView
    private lateinit var chatRatingView: ChatRatingView
    private lateinit var endChatBottomDialogFragment: EndChatBottomDialogFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        bindLifecycleOwner(this)

        // Without the extra, or with no extras at all, the chat is started as not ended.
        viewModel.interpret(
            RatingEvent.Start(
                chatEnded = intent.extras?.getBoolean("com.melvinia.beacon.ui.EXTRA_NOTIFICATION_CHAT_ENDED") ?: false
            )
        )

        foregroundStatusMonitor.observe(this)
        setupToolbar()
        setupViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        chatHeaderView.saveState(outState)
        chatRatingView.saveViewState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after super, so the header and rating views apply their saved values after the
     * framework has restored the view hierarchy.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        chatHeaderView.restoreState(savedInstanceState)
        chatRatingView.restoreViewState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1009: a file was picked to be sent as an attachment
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            val fileUri: Uri? = data.getDataUri()
            if (fileUri != null) {
                viewModel.interpret(RatingEvent.SendUriAttachment(fileUri))
            }
        }
    }

    override fun applyColors() {
        super.applyColors()
        binding.chatHistoryRecycler.apply {
            edgeEffectFactory = ColoredEdgeEffectFactory(beaconColors())
        }
    }

    override fun applyStrings() = Unit

    override fun render(state: RatingViewState) {
        // The chat items are submitted on every render, whatever the phase.
        chatAdapter.submit(state.chatItems())

        // The rating and ended phases replace the header and composer rendering. Every other phase
        // renders both.
        when (state.chatState()) {
            ChatPhase.RATE_CHAT -> renderRating(state)
            ChatPhase.ENDED -> renderEndState(state)

            else -> {
                renderHeader(state)
                renderContent(state)
            }
        }
    }

    /**
     * This `when` is an expression with no else branch, so a new RatingOutput subtype will not
     * compile until it gets a branch here.
     */
    override fun reactTo(event: RatingOutput): Unit = when (event) {
        is RatingOutput.ClearInput -> binding.chatBottomBar.clearInput()
        is RatingOutput.HideKeyboard -> ActivityUtils.hideKeyboard(this)
        is RatingOutput.ShowLoading -> binding.chatBottomBar.showLoading(true)
        is RatingOutput.HideLoading -> binding.chatBottomBar.showLoading(false)
        is RatingOutput.ShowError -> showAttachmentError(event.exception())
        is RatingOutput.OpenUrl -> ActivityUtils.openLink(this, event.url())
        is RatingOutput.ShowChatEndedSnack -> showChatEndedSnack()
        is RatingOutput.ShowAgentAssignedSnack -> showAgentAssignedSnack()
        is RatingOutput.ShowEndChatDialog -> showEndChatDialog()
        is RatingOutput.SkipRating -> chatRatingView.onSkipRating()
        is RatingOutput.OpenConversations -> goToConversations()
        is RatingOutput.StartSendMessage -> startSendMessage()
    }

    /**
     * super is not called, so back never closes the screen directly. The view model decides
     * through RequestClose with fromBack set to true.
     */
    override fun onBackPressed() {
        requestClose(fromBack = true)
    }

    /**
     * The view model is told first, then the Beacon is closed.
     */
    override fun onEndChatConfirmed() {
        viewModel.interpret(RatingEvent.ChatSetupComplete)
        onChatSetupComplete()
    }

    override fun onEndChatCancelled() {
        viewModel.interpret(RatingEvent.ChatScreenClosed)
    }

    /**
     * The exit transition is applied on every finish path, including the back, conversations and
     * send-message routes.
     */
    override fun finish() {
        super.finish()
        ActivityTransitions.applyExitTransition(this)
    }

    private fun startSendMessage() {
        startActivity(SendMessageActivity.createIntent(this, stringResolver.sendMessageText()))
        finish()
    }

    /**
     * An InvalidFileLocation with a null message shows no snackbar. The bottom bar's loading
     * indicator is turned off in every case.
     */
    private fun showAttachmentError(attachmentUploadException: AttachmentUploadException) {
        when (attachmentUploadException) {
            is FileTooLarge -> binding.chatSnackCoordinator
                .showSnackbar(stringResolver.attachmentTooLarge())
            is InvalidExtension -> binding.chatSnackCoordinator
                .showSnackbar(
                    stringResolver.attachmentInvalidExtension(
                        attachmentUploadException.documentFileCompat?.extension().orEmpty()
                    )
                )
            is InvalidFileLocation -> attachmentUploadException.message?.let {
                binding.chatSnackCoordinator.showSnackbar(it)
            }
            is NetworkException -> binding.chatSnackCoordinator.showSnackbar(stringResolver.networkError())
        }
        binding.chatBottomBar.showLoading(false)
    }

    private fun setupViews() {
        applyColors()

        chatHeaderView = ChatHeaderView.create(this, motionController).apply {
            setOnBackClickListener { requestClose() }
            setOnExitClickListener { requestClose() }
        }

        endChatBottomDialogFragment = EndChatBottomDialogFragment.newInstance()

        chatAdapter = ChatAdapter(
            onAgentAvatarClicked = { chat -> viewModel.interpret(RatingEvent.AgentAvatarClicked(chat.id())) },
            onMessageClicked = { chat -> viewModel.interpret(RatingEvent.ChatEventReceived(chat)) },
            onAttachmentRetry = ::onAttachmentRetry,
            onAttachmentClicked = ::openFullScreenImageActivity
        )
        chatAdapter.registerAdapterDataObserver(adapterDataObserver)
        binding.chatHistoryRecycler.adapter = chatAdapter

        chatRatingView = ChatRatingView.create(this, motionController)
        // Any event from the rating view requests the end of the chat.
        chatRatingView.events().observe(this, EventObserver { requestEndChat() })
    }

    private fun onAttachmentRetry(chatMessage: ChatMediaUi) {
        viewModel.interpret(RatingEvent.RetryAttachment(chatMessage.attachment()))
    }

    /**
     * An assigned agent always takes precedence. Without one, AGENT_LEFT shows the agent-left
     * header and any other phase lists the available agents.
     */
    private fun renderHeader(state: RatingViewState) {
        with(chatHeaderView) {
            val agent = state.assignedAgent()
            when {
                agent == null -> {
                    val agents = state.agents()
                    when (state.chatState()) {
                        ChatPhase.AGENT_LEFT -> showAgentLeft(agents)
                        else -> chatHeaderView.showAgents(agents)
                    }
                }

                else -> showAssignedAgent(agent)
            }
        }
    }

    private fun renderContent(state: RatingViewState) {
        binding.chatMessageErrorView.hideView()
        binding.chatEndedView.hideView()
        binding.chatHistoryRecycler.showView()

        val onRetryClicked = {
            viewModel.interpret(RatingEvent.RetryMessage)
        }

        val onInputStateChanged: (isTyping: Boolean) -> Unit = { setTyping(it) }
        // This captures the state of the render that built it, so emailRequired comes from that
        // state.
        val onSendMessageClicked = {
            sendMessage(binding.chatBottomBar.getMessageInput(), state.emailRequired())
        }

        binding.chatBottomBar.show(
            show = state.composerVisible(),
            onRetryClicked = onRetryClicked,
            emailRequired = state.emailRequired(),
            onInputStateChanged = onInputStateChanged,
            onSendMessageClicked = onSendMessageClicked,
            onSendAttachment = ::sendKeyboardAttachment
        )
    }

    private fun goToConversations() {
        ConversationsActivity.start(this)
        finish()
    }

    private fun showErrorState(throwable: Throwable) {
        hideChatContent()
        binding.chatMessageErrorView
            .setErrorType(ErrorView.ErrorType.BeaconViewStateError(throwable))
            .showView()
    }

    private fun hideChatContent() {
        binding.chatHistoryRecycler.hideView()
        binding.chatBottomBar.hideView()
        binding.chatBottomBar.revealView()
    }

    private fun sendKeyboardAttachment(uri: Uri) {
        viewModel.interpret(RatingEvent.SendUriAttachment(uri))
    }

    private fun sendMessage(
        inputText: String,
        emailRequired: Boolean
    ) {
        when {
            emailRequired -> viewModel.interpret(RatingEvent.SendEmailMessage(inputText))
            else -> viewModel.interpret(RatingEvent.SendMessage(inputText))
        }
    }

    private fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            viewModel.interpret(RatingEvent.StartTyping)
        } else {
            viewModel.interpret(RatingEvent.StopTyping)
        }
    }

    private fun requestEndChat() {
        viewModel.interpret(RatingEvent.RequestEndChat)
    }

    /**
     * The header back and exit buttons both pass false. Only the system back press passes true.
     */
    private fun requestClose(fromBack: Boolean = false) {
        viewModel.interpret(RatingEvent.RequestClose(fromBack))
    }

    private fun showEndChatDialog() {
        // The same fragment instance is reused, so it is shown only when it is not already added.
        // Otherwise show would add it twice.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment.show(supportFragmentManager, "EndChatBottomDialogFragment")
        }
    }

    /**
     * Only chats that had an assigned agent can be rated. Without one, the rating view is not
     * shown and the call only logs.
     */
    private fun renderRating(state: RatingViewState) {
        if (state.assignedAgent() == null) {
            Timber.w(
                "Assigned agent should not be null. Only previously assigned chats can be rated"
            )
            return
        }
        binding.chatBottomBar.revealView()
        chatHeaderView.endChat(rating = false)
        chatRatingView.renderState(state.assignedAgent())
    }

    private fun onChatSetupComplete() {
        closeBeacon()
    }

    /**
     * Both inserted and changed items keep the history scrolled to the newest message.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            binding.chatHistoryRecycler.scrollToEnd()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            binding.chatHistoryRecycler.scrollToEnd()
        }
    }

    /**
     * The chat-ended result is set only when the close did not come from the back button. Every
     * call in this class passes false.
     */
    private fun finishChat(fromBack: Boolean) {
        if (!fromBack) {
            setChatEndedResult()
        }
        finish()
    }

    /**
     * A null end state renders nothing. Errored leaves the header and the chat as they are and
     * only shows the error view. Every other end state first ends the header and collapses the
     * chat content.
     */
    private fun renderEndState(state: RatingViewState) {
        val endState = state.endState() ?: return
        val isFailure = endState is RatingViewState.EndState.Errored
        if (isFailure.not()) {
            chatHeaderView.endChat()
            hideChatContent()
            binding.chatMessageErrorView.hideView()
        }
        return when (endState) {
            is RatingViewState.EndState.Failed -> {
                showErrorState(endState.exception)
            }

            is RatingViewState.EndState.ChatNotAssigned -> {
                binding.chatEndedView.renderChatWasNotAssigned {
                    finish()
                }
            }

            is RatingViewState.EndState.AgentNotAssignedUserLeft -> {
                binding.chatEndedView.renderAgentNotAssignedUserLeft {
                    finish()
                }
            }

            is RatingViewState.EndState.Errored -> {
                showErrorState(endState.cause())
            }

            is RatingViewState.EndState.Ended -> if (state.chatEndedFromNotification()) {
                finishChat(false)
            } else binding.chatEndedView.renderChatEndedSuccessfully(
                endState.agentName,
                endState.endedAt,
                { finishChat(false) },
                ::goToConversations
            )
        }
    }

    private fun openFullScreenImageActivity(url: String, transitionView: View) {
        val transitionName = "VIEW_FULL_SCREEN_IMAGE_NAME"
        // The shared element is matched by this name, so the opened screen must give its image the
        // same transition name.
        val options = ActivityOptionsCompat
            .makeSceneTransitionAnimation(this, Pair<View, String>(transitionView, transitionName))

        ActivityCompat.startActivity(this, FullScreenImageActivity.create(this, url), options.toBundle())
    }

    private fun showChatEndedSnack() {
        binding.chatSnackCoordinator.showSnackbar(stringResolver.chatEnded())
    }

    private fun showAgentAssignedSnack() {
        binding.chatSnackCoordinator.showSnackbar(stringResolver.agentAssigned())
    }

    companion object Launcher {
        fun startFrom(activity: Activity) {
            // The caller receives this screen's result under request code 1011.
            activity.startActivityForResult(createIntent(activity), 1011)
        }

        fun createIntent(context: Context): Intent =
            Intent(context, ChatActivity::class.java).apply {
                // If a ChatActivity is already in the task, the activities above it are cleared
                // instead of a second chat screen being stacked on top.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        fun createIntentWithEnded(context: Context, chatEnded: Boolean = false): Intent =
            createIntent(context).apply {
                // The extra is only written when true, because an absent value already reads as
                // false in onCreate.
                if (chatEnded) {
                    putExtra("com.melvinia.beacon.ui.EXTRA_NOTIFICATION_CHAT_ENDED", true)
                }
            }
    }
}
