/*
 * Binds the chat header inside the activity's MotionLayout to an injected MVI view model. The on*
 * methods wrap domain callbacks as ChatHeaderAction values and dispatch them. render writes the
 * resulting ChatHeaderViewState into the title, subtitle, avatar and assigned-agent views, and
 * reactTo turns each ChatHeaderEvent into a MotionSceneDelegate animation call. Instances come
 * from create, which looks up the layout and binds the lifecycle; the init block themes the views,
 * wires the buttons and dispatches BackPressed whenever the soft keyboard is open or opens.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.applyTextColors
import com.melvinia.beacon.internal.presentation.extensions.ui.isKeyboardHidden
import com.melvinia.beacon.internal.presentation.extensions.ui.setIcon
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.MotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber

/**
 * A simple view widget for rendering chat header
 */
internal class ChatHeaderView private constructor(
    val layout: MotionLayout,
    private val motionSceneDelegate: MotionSceneDelegate
) : MviView<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>,
    LayoutContainer,
    KoinAccess,
    LifecycleObserver {

    companion object {
        /**
         * Create a new instance of [ChatHeaderView]
         */
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: MotionSceneDelegate
        ): ChatHeaderView {
            // Expects the activity's content to contain chatMotionLayout, and every header view
            // found later is looked up inside it.
            val layout = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            val chatHeaderView = ChatHeaderView(layout, motionSceneDelegate)
            // bindLifecycle runs only after the constructor and its init block have finished, so a
            // BackPressed from the keyboard check may already have been dispatched.
            chatHeaderView.bindLifecycle(chatActivity)
            return chatHeaderView
        }
    }

    override val containerView: View get() = layout

    /**
     * Resolved lazily from Koin under the CV_CHAT_HEADER qualifier, and every dispatch, save and
     * restore in this class goes through it.
     */
    override val reducer: MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(
        named("CV_CHAT_HEADER")
    )

    private val colors: ColorPalette by inject()
    private val stringResolver: BeaconStringProvider by inject()

    /**
     * Read during construction and declared above the init block, so the keyboard checks there
     * already see this value.
     */
    private val context = layout.context

    /**
     * Optional click handlers: until they are set, taps on the back and exit buttons do nothing,
     * and neither button dispatches an action itself.
     */
    var onBackClick: ((view: View) -> Unit)? = null
    var onExitClick: ((view: View) -> Unit)? = null

    /**
     * The only path that feeds BackPressed into the reducer, which answers with DismissEvent and
     * no state change.
     */
    private fun requestBack() {
        reducer.dispatchAction(ChatHeaderAction.BackPressed)
    }

    init {
        layout.findViewById<ImageView>(R.id.btnBack).apply {
            // Both buttons get the end-chat text as their accessibility description.
            contentDescription = stringResolver.endChatText()
            setOnClickListener { onBackClick?.invoke(it) }
        }

        layout.findViewById<ImageView>(R.id.btnExit).apply {
            contentDescription = stringResolver.endChatText()
            setOnClickListener { onExitClick?.invoke(it) }
        }

        layout.findViewById<AgentsView>(R.id.headerAvatars).setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        setupViews()
        registerKeyboardListener()
        // Runs last. If the keyboard is already open when the header is built, BackPressed is
        // dispatched immediately, because the listener only reports later changes.
        dismissIfKeyboardOpen()
    }

    private fun setupViews() {
        layout.findViewById<TextView>(R.id.title).applyTextColors(colors)
        layout.findViewById<TextView>(R.id.subtitle1).applyTextColors(colors)
        layout.findViewById<TextView>(R.id.assignedAgentName).applyTextColors(colors)
        layout.findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(colors.backgroundColor)
        layout.findViewById<View>(R.id.headerCollapsibleSection)
            .setBackgroundColor(colors.backgroundColor)
        // The curved section is tinted through its existing background drawable rather than given
        // a flat background color, so the drawable's shape is kept.
        layout.findViewById<ImageView>(R.id.headerCurvedSection).apply {
            DrawableCompat.setTint(
                background,
                colors.backgroundColor
            )
        }
        layout.findViewById<ImageView>(R.id.btnBack)
            .setIcon(R.drawable.hs_beacon_ic_back, colors.iconColor)
        layout.findViewById<ImageView>(R.id.btnExit)
            .setIcon(R.drawable.hs_beacon_ic_exit, colors.iconColor)
    }

    /**
     * The check runs only when the layout's context is an Activity; otherwise nothing is
     * dispatched.
     */
    private fun dismissIfKeyboardOpen() {
        (context as? Activity)?.let { activity ->
            if (!activity.isKeyboardHidden()) {
                requestBack()
            }
        }
    }

    private fun registerKeyboardListener() {
        (context as? Activity)?.let { activity ->
            KeyboardVisibilityEvent.setEventListener(
                activity,
                object : KeyboardVisibilityEventListener {
                    // Only the keyboard opening dispatches BackPressed; the keyboard closing does
                    // nothing.
                    override fun onVisibilityChanged(isVisible: Boolean) {
                        if (isVisible) {
                            requestBack()
                        }
                    }
                }
            )
        }
    }

    /**
     * Restore state for the MVI reducer
     */
    fun restoreState(bundle: Bundle) {
        reducer.restoreState(bundle)
    }

    /**
     * Persist the state for the MVI reducer
     */
    fun saveState(bundle: Bundle) {
        reducer.saveState(bundle)
    }

    /**
     * Notify the view when agents are loaded
     */
    fun onAgentsLoaded(agents: List<BeaconAgent>) {
        reducer.dispatchAction(ChatHeaderAction.AgentsLoaded(agents))
    }

    /**
     * Notify the view when the chat is assigned a new agent
     */
    fun onAgentAssigned(assignedAgent: ChatAgent) {
        reducer.dispatchAction(ChatHeaderAction.AgentAssigned(assignedAgent))
    }

    /**
     * Notify the view when an agent left the chat
     */
    fun onAgentLeft(agents: List<BeaconAgent>) {
        reducer.dispatchAction(ChatHeaderAction.AgentLeft(agents))
    }

    /**
     * Notify the view when the chat has ended
     */
    fun onEndChat() {
        reducer.dispatchAction(ChatHeaderAction.EndChat)
    }

    override fun render(state: ChatHeaderViewState) {
        // States for which isTitleEmptyWithAgents is true are logged and skipped, and the views
        // keep whatever they showed before.
        if (state.isTitleEmptyWithAgents()) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }

        // The stage decides which views are updated; views outside that branch keep their previous
        // content.
        when (state.viewStateUpdate) {
            ChatHeaderStage.AGENTS, ChatHeaderStage.AGENT_LEFT -> {
                layout.findViewById<TextView>(R.id.title).apply {
                    text = state.title
                }
                layout.findViewById<TextView>(R.id.subtitle1)
                    .apply { text = state.subtitle }
                // A null agent list leaves the avatar strip unchanged.
                state.agents?.let {
                    layout.findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                }
            }
            ChatHeaderStage.AGENT_ASSIGNED -> {
                layout.findViewById<TextView>(R.id.assignedAgentName)
                    .apply { text = state.assignedAgentName }
                // The name text is always set, but the avatar is drawn only when assignedAgent is
                // non-null.
                state.assignedAgent?.let {
                    layout.findViewById<AvatarView>(R.id.assignedAgent)
                        .renderAvatarOrInitials(it.avatarUrl, it.initials)
                }
            }
            // ENDED rewrites only the title, while INITIAL and any other stage fall through to the
            // else branch and draw nothing.
            ChatHeaderStage.ENDED -> {
                layout.findViewById<TextView>(R.id.title).apply {
                    text = state.title
                }
            }
            else -> Unit
        }
    }

    override fun reactTo(
        event: ChatHeaderEvent
    ) {
        // Each event maps to exactly one MotionSceneDelegate call, and the hasAgents flag of
        // AnimateAgentLeft is passed through unchanged.
        when (event) {
            ChatHeaderEvent.AgentAssignedEvent -> motionSceneDelegate.animateAgentAssigned()
            is ChatHeaderEvent.AnimateAgentLeft -> motionSceneDelegate.animateAgentLeft(event.hasAgents)
            ChatHeaderEvent.ShowAgents -> motionSceneDelegate.showAgents()
            ChatHeaderEvent.HideAgents -> motionSceneDelegate.hideAgents()
            ChatHeaderEvent.ChatEndedEvent -> motionSceneDelegate.endChat()
            ChatHeaderEvent.DismissEvent -> motionSceneDelegate.dismiss()
        }
    }
}
