/*
 * Runs a chat screen by sending user input and lifecycle moments to a shared state view model as
 * actions, and by redrawing itself from the view model's state and event streams. States decide
 * which panel is visible: the history with the composer, the ended-chat view or the error view.
 * They also set chatStarted. Events handle short-lived UI such as typing, enabling the composer,
 * closing the end-chat dialog and attachment snackbars. chatStarted and hasError together decide
 * whether back opens the end-chat dialog or leaves the screen. setupChat runs before
 * observeViewModel so the lateinit adapter and header helper exist before any state is rendered.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.chat.domain.actions.AttachmentSelected
import com.melvinia.beacon.core.chat.domain.actions.ChatItemTapped
import com.melvinia.beacon.core.chat.domain.actions.EndChatConfirmed
import com.melvinia.beacon.core.chat.domain.actions.EndChatRequested
import com.melvinia.beacon.core.chat.domain.actions.EndChatTapped
import com.melvinia.beacon.core.chat.domain.actions.MessageDrafted
import com.melvinia.beacon.core.chat.domain.actions.MessageSubmitted
import com.melvinia.beacon.core.chat.domain.actions.RetryAttachmentRequested
import com.melvinia.beacon.core.chat.domain.actions.ScreenClosed
import com.melvinia.beacon.core.chat.domain.actions.ScreenOpened
import com.melvinia.beacon.core.chat.domain.actions.ScreenStarted
import com.melvinia.beacon.core.chat.domain.actions.TypingStarted
import com.melvinia.beacon.core.chat.domain.actions.TypingStopped
import com.melvinia.beacon.core.chat.domain.events.AgentsUpdated
import com.melvinia.beacon.core.chat.domain.events.ComposerDisabled
import com.melvinia.beacon.core.chat.domain.events.ComposerEnabled
import com.melvinia.beacon.core.chat.domain.events.EndChatDialogDismissed
import com.melvinia.beacon.core.chat.domain.events.TypingHidden
import com.melvinia.beacon.core.chat.domain.events.TypingShown
import com.melvinia.beacon.core.chat.domain.states.ChatEndReasonState
import com.melvinia.beacon.core.chat.domain.states.ChatEndedState
import com.melvinia.beacon.core.chat.domain.states.ChatLoadedState
import com.melvinia.beacon.core.chat.domain.states.LoadedHistoryState
import com.melvinia.beacon.core.chat.domain.states.RecentChatState
import com.melvinia.beacon.core.chat.model.ChatEndReasons
import com.melvinia.beacon.core.common.store.BeaconErrors
import com.melvinia.beacon.core.common.store.BeaconEvent
import com.melvinia.beacon.core.common.store.StateViewModel
import com.melvinia.beacon.core.ui.attachments.AttachmentErrorEvent
import com.melvinia.beacon.core.ui.attachments.OpenFileSelectorEvent
import com.melvinia.beacon.internal.chat.domain.chat.adapter.ChatAdapter
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.*
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class ChatActivity :
        BeaconBaseActivity(),
        EndChatBottomDialogFragment.Listener {

    /**
     * Resolved lazily from Koin under the "CHAT_SCREEN" qualifier, so it is first fetched when
     * observeViewModel runs in onCreate.
     */
    private val viewModel by lazy { getViewModel<StateViewModel>(named("CHAT_SCREEN")) }

    private lateinit var chatHeaderHelper: ChatHeaderHelper
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var endChatBottomDialogFragment: EndChatBottomDialogFragment
    /**
     * True only while ChatLoadedState or RecentChatState is shown. It decides whether a composer
     * submit sends MessageSubmitted or MessageDrafted, whether composer attachments are forwarded,
     * and whether back offers to end the chat.
     */
    private var chatStarted: Boolean = false
    /**
     * Set by showError and never reset here, so after any error state back always leaves the
     * screen instead of offering to end the chat.
     */
    private var hasError: Boolean = false

    /**
     * Keeps the newest message in view by scrolling whenever the adapter reports inserted or
     * changed items.
     */
    private val chatItemObserver = object : RecyclerView.AdapterDataObserver() {
        private fun scrollToBottom() {
            // Needs at least two items; with five items it scrolls to position 4, and with zero or
            // one item it does nothing.
            if (chatAdapter.itemCount > 1) {
                chatHistoryRecycler.smoothScrollToPosition(chatAdapter.itemCount - 1)
            }
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            scrollToBottom()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            scrollToBottom()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupToolbar()
        setupChat()
        observeViewModel()

        // ScreenOpened is sent only on a fresh creation, not when the activity is rebuilt from
        // saved state, so a recreation does not reopen the chat flow.
        if (savedInstanceState == null) {
            viewModel.send(ScreenOpened)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request code 1009 is handled, and a result without a data
        // URI is dropped. Unlike sendAttachment, this path does not check chatStarted.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let {
                viewModel.send(AttachmentSelected(it))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Sent on every start, with the activity itself passed along.
        viewModel.send(ScreenStarted(this))
    }

    override fun onDestroy() {
        // During a configuration change the activity is recreated, not closed, so ScreenClosed
        // goes out only on a real teardown, before super.onDestroy.
        if (!isChangingConfigurations) {
            viewModel.send(ScreenClosed)
        }
        super.onDestroy()
    }

    private fun setupChat() {
        chatHeaderHelper = ChatHeaderHelper(this, stringResolver, colours)
        // The header's back control goes through the same handleBackPress as the system back
        // button.
        chatHeaderHelper.setOnBackListener({ handleBackPress() }, this)

        applyStatusBarColor()

        chatAdapter = ChatAdapter(
            onChatItemTapListener = { viewModel.send(ChatItemTapped(it.id)) },
            onIndexSelectedListener = { },
            onOpenFile = { openFileFromUri(it) },
            onDownloadError = { showDownloadError() },
            onRetryUpload = { retryAttachment(it) }
        )

        with(chatHistoryRecycler) {
            layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
            adapter = chatAdapter
        }

        // Registered after the adapter is attached, so every later setItems that inserts or
        // changes rows triggers the auto-scroll.
        chatAdapter.registerAdapterDataObserver(chatItemObserver)

        // One dialog instance is created here and reused. showEndChatDialog and
        // dismissEndChatDialog check its isAdded state instead of making new instances.
        endChatBottomDialogFragment = EndChatBottomDialogFragment.newInstance()
    }

    private fun applyStatusBarColor() {
        window.statusBarColor = colours.statusBarColor()
    }

    private fun retryAttachment(ui: ChatMediaUi) {
        viewModel.send(RetryAttachmentRequested(ui.eventId))
    }

    private fun observeViewModel() {
        // Null emissions are skipped, for states and for events alike.
        viewModel.states.observe(this, Observer { state ->
            state?.let {
                onChatState(it)
            }
        })
        viewModel.events.observe(this, Observer { event ->
            event?.let {
                onChatEvent(it)
            }
        })
    }

    /**
     * Maps each known state type to a rendering; a state matching none of these branches is
     * ignored. ChatEndReasonState goes to the showEndedChat overload that takes the reason and the
     * animate flag.
     */
    fun onChatState(state: BeaconErrors) {
        when (state) {
            is ChatLoadedState -> showChatLoaded(state)
            is LoadedHistoryState -> showLoadedHistory(state)
            is ChatEndedState -> showEndedChat(state)
            is RecentChatState -> showRecentChat(state)
            is ChatEndReasonState -> showEndedChat(state.reason(), state.animate())
            is BeaconErrors.ErrorState -> showError(state)
        }
    }

    /**
     * Handles transient UI signals; an event matching none of these types is ignored.
     */
    fun onChatEvent(event: BeaconEvent) {
        when (event) {
            is TypingHidden -> hideTypingIndicator()
            is TypingShown -> showTypingIndicator()
            is AgentsUpdated -> updateAgents(event.agents)
            is EndChatDialogDismissed -> dismissEndChatDialog()
            is OpenFileSelectorEvent -> openFileSelector()
            is ComposerEnabled -> chatBottomBar.setComposerEnabled(true)
            is ComposerDisabled -> chatBottomBar.setComposerEnabled(false)
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    private fun showTypingIndicator() {
        chatBottomBar.setTyping(stringResolver.messagePlaceholder())
    }

    private fun hideTypingIndicator() {
        chatBottomBar.clearTyping()
    }

    /**
     * Shows past messages read-only: chatStarted is cleared, and showChat keeps its false default
     * when passed to the composer setup.
     */
    private fun showLoadedHistory(state: LoadedHistoryState) {
        chatStarted = false
        chatHeaderHelper.clearStatus()

        updateChatItems(
                items = state.items(),
                agents = state.header().agents()
        )
    }

    /**
     * Same as loaded history, except that the end-chat control is turned on in the composer setup.
     */
    private fun showEndedChat(state: ChatEndedState) {
        chatStarted = false
        chatHeaderHelper.clearStatus()

        updateChatItems(
                items = state.items(),
                agents = state.header().agents(),
                showEndChat = true
        )
    }

    /**
     * Unlike the other item states, this sets items directly and does not update the agents.
     * Composer visibility and the end-chat options flag come from the state header.
     */
    private fun showRecentChat(state: RecentChatState) {
        chatStarted = true

        chatAdapter.setItems(state.items())
        showChatViews(showChat = state.header().chatVisible)
        showEndChatOptions(state.header().endChatOptions)
        chatHeaderHelper.showActiveStatus()
    }

    /**
     * Hides the history, composer and error view, then picks the ended panel. DISMISSED shows the
     * alternate return-home view, ENDED_BY_AGENT shows the return-home view, and any other reason
     * shows the end options, animated if requested.
     */
    private fun showEndedChat(state: ChatEndReasons.ChatEndReason, animate: Boolean) {
        chatStarted = false
        hideChatViews()
        chatMessageErrorView.hide()
        chatHeaderHelper.showEndedStatus()

        when (state) {
            ChatEndReasons.ChatEndReason.DISMISSED -> {
                showEndChatDismissed()
            }
            ChatEndReasons.ChatEndReason.ENDED_BY_AGENT -> {
                showEndedChatView()
            }
            else -> showEndChatOptions(animate)
        }
    }

    private fun showEndedChatView() {
        chatEndedView.showReturnHome {
            finish()
        }
    }

    private fun showEndChatDismissed() {
        chatEndedView.showReturnHomeAlternate {
            finish()
        }
    }

    /**
     * Starting a new conversation goes up and finishes. Opening conversations launches the
     * conversation list and finishes this screen.
     */
    private fun showEndChatOptions(animate: Boolean) {
        chatEndedView.showChatEnded(
            animate = animate,
            onStartNewConversation = {
                navigateUp()
            },
            onOpenConversations = {
                openConversations()
            }
        )
    }

    private fun showChatLoaded(state: ChatLoadedState) {
        chatStarted = true
        chatHeaderHelper.showActiveStatus()

        updateChatItems(
                items = state.items(),
                agents = state.header().agents(),
                showChat = true
        )
    }

    /**
     * The error view is filled with the state and no second argument, and the chat panels are
     * hidden so only the error stays visible.
     */
    private fun showError(state: BeaconErrors.ErrorState) {
        hasError = true
        chatMessageErrorView.setError(state, null)
        hideChatViews()
    }

    private fun updateAgents(agents: List<BeaconAgent>) {
        chatHeaderHelper.setAgents(agents)
    }

    private fun updateAuthor(ui: AuthorUi) {
        setAuthorTitle(ui)
        chatHeaderHelper.setAuthor(ui)
    }

    private fun setAuthorTitle(ui: AuthorUi) {
        // The safe call leaves the title unchanged when there is no toolbar.
        toolbar?.title = ui.displayName.toString()
        chatHeaderHelper.setAuthor(ui)
    }

    /**
     * Clears the error and ended panels before showing the chat, so only one panel stays visible,
     * then rebinds the composer with the given flags.
     */
    private fun showChatViews(showChat: Boolean, showEndChat: Boolean = false) {
        chatMessageErrorView.hide()
        chatEndedView.hide()

        chatHistoryRecycler.show()
        chatBottomBar.show()

        setupComposer(showChat, showEndChat)
    }

    private fun hideChatViews() {
        chatHistoryRecycler.hide()
        chatBottomBar.hide()
        chatBottomBar.hideKeyboard()
    }

    /**
     * Items are set first so the scroll observer fires, then the panels are shown, then the header
     * agents are refreshed.
     */
    private fun updateChatItems(
        items: List<ChatItemUi>,
        agents: List<BeaconAgent>,
        showChat: Boolean = false,
        showEndChat: Boolean = false
    ) {
        chatAdapter.setItems(items)
        showChatViews(showChat = showChat, showEndChat = showEndChat)
        updateAgents(agents)
    }

    /**
     * The submit callback reads messageInput and chatStarted at tap time, not at setup time, so it
     * follows later state changes without a rebind.
     */
    private fun setupComposer(showChat: Boolean, showEndChat: Boolean) {
        chatBottomBar.setup(
            showChat,
            { viewModel.send(EndChatTapped) },
            showEndChat,
            { sendTypingState(it) },
            { sendMessage(chatBottomBar.messageInput, chatStarted) },
            { sendAttachment(it) }
        )
    }

    private fun sendAttachment(uri: Uri) {
        // Attachments picked in the composer are dropped while no chat is active.
        if (chatStarted) {
            viewModel.send(AttachmentSelected(uri))
        }
    }

    private fun sendMessage(text: String, isSend: Boolean) {
        // While the chat is not started, the text is sent as a draft instead of a message.
        when {
            isSend -> viewModel.send(MessageSubmitted(text))
            else -> viewModel.send(MessageDrafted(text))
        }
    }

    private fun sendTypingState(typing: Boolean) {
        when {
            typing -> viewModel.send(TypingStarted)
            else -> viewModel.send(TypingStopped)
        }
    }

    override fun onPreviewReady() {
        // no-op
    }

    private fun dismissEndChatDialog() {
        // Dismisses only when the dialog is attached and showing, so the event is harmless when no
        // dialog is open.
        if (endChatBottomDialogFragment.isAdded && endChatBottomDialogFragment.isVisible) {
            endChatBottomDialogFragment.dismiss()
        }
    }

    /**
     * Tells the view model first, then leaves by the toolbar-back route.
     */
    override fun onEndChatConfirmed() {
        viewModel.send(EndChatConfirmed)

        handleToolbarBack()
    }

    override fun onEndChatRequested() {
        viewModel.send(EndChatRequested)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * For example, with chatStarted true and hasError false the end-chat dialog opens; with
     * hasError true, or with no active chat, the screen navigates up.
     */
    private fun handleBackPress() {
        val shouldShowEndChat = chatStarted && !hasError

        when {
            shouldShowEndChat -> showEndChatDialog()
            else -> navigateUp()
        }
    }

    private fun showEndChatDialog() {
        // The isAdded check stops a second tap from adding the same fragment twice.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment.show(supportFragmentManager, "EndChatBottomDialogFragment")
        }
    }

    private fun handleToolbarBack() {
        navigateBack()
    }

    /**
     * Runs the secondary-screen up handling before finishing this activity.
     */
    private fun navigateUp() {
        handleUpFromSecondary()
        finish()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finish()
    }

    private fun showAttachmentError(error: AttachmentError) {
        val c = chatSnackCoordinator

        when (error) {
            is InvalidExtension -> {
                // When the file or its extension is missing, a single space is passed to the
                // message.
                c.snack(stringResolver.invalidExtensionError(error.documentFileCompat?.extension() ?: " "))
            }
            is FileTooLarge -> {
                c.snack(stringResolver.fileTooLargeError())
            }
            is IOError -> {
                c.snack(stringResolver.ioError())
            }
        }
    }

    private fun showDownloadError() {
        chatSnackCoordinator.snack(stringResolver.downloadError())
    }

    /**
     * Entry points for other screens to open the chat.
     */
    companion object Launcher {
        /**
         * Starts the ChatActivity.
         */
        fun start(context: Context) {
            val intent =
                    createIntent(
                            context
                    )
            return context.startActivity(intent)
        }

        /**
         * Creates an Intent for a chat screen.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ChatActivity::class.java).apply {
                // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing ChatActivity in
                // the task are cleared, so repeated launches do not stack chat screens.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }
}
