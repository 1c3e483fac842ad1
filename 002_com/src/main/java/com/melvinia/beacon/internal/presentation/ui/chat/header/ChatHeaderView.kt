/*
 * Connects the chat header views inside the chat activity's MotionLayout to a reducer-backed view
 * model. The public show and end methods only dispatch actions. Results come back through
 * renderState, which fills in text and avatars, and reactTo, which passes animation events to the
 * motion scene delegate. Instances are made through the companion create, which binds the view to
 * the activity. Construction wires the buttons, applies the page style, and dispatches Idle
 * whenever the soft keyboard is open, which collapses the header.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleObserver

import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.setTintedImageDrawable
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.ui.R

import com.melvinia.beacon.ui.databinding.ChatHeaderBinding

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.koin.core.inject
import org.koin.core.qualifier.named

import timber.log.Timber

internal class ChatHeaderView private constructor(
    private val motionLayout: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatHeaderState, ChatHeaderViewState, ChatHeaderAnimation>,
    KoinComponentHolder,
    LifecycleObserver {

    /**
     * The view model is looked up by the qualifier name CV_CHAT_HEADER and resolved lazily on
     * first access.
     */
    override val viewModel: ReducerViewModel<ChatHeaderState, ChatHeaderViewState, ChatHeaderAnimation> by inject(named("CV_CHAT_HEADER"))
    private val style: PageState by inject()
    /**
     * The binding covers the MotionLayout's parent, so the header views must sit in that parent.
     * The cast throws if the parent is null or is not a View.
     */
    private val binding = ChatHeaderBinding.bind(motionLayout.parent as View)
    private val stringResolver: BeaconStrings by inject()
    private val context: Context = motionLayout.context

    /**
     * Kept nullable because the click listeners are set in init, before any caller can supply
     * callbacks. Until a setter runs, taps do nothing.
     */
    private var onBackClick: ((View) -> Unit)? = null
    private var onExitClick: ((View) -> Unit)? = null

    init {
        // The back and exit buttons share the same end-chat content description.
        binding.btnBack.contentDescription = stringResolver.getEndChatText()
        binding.btnBack.setOnClickListener { view -> onBackClick?.invoke(view) }
        binding.btnExit.contentDescription = stringResolver.getEndChatText()
        binding.btnExit.setOnClickListener { view -> onExitClick?.invoke(view) }

        binding.headerAvatars.setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        applyStyle()
        // The listener is registered first. The next call then handles a keyboard that is already
        // visible when the header is built.
        registerKeyboardListener()
        requestStateIfActive()
    }

    fun setOnBackClickListener(callback: (view: View) -> Unit) {
        this.onBackClick = callback
    }

    fun setOnExitClickListener(callback: (view: View) -> Unit) {
        this.onExitClick = callback
    }

    fun saveState(bundle: Bundle) {
        // The view state goes into and comes out of the Bundle through MviViewBinder, not through
        // fields of this class.
        MviView.MviViewBinder.savedStateOf(this).save(bundle)
    }

    fun restoreState(bundle: Bundle) {
        MviView.MviViewBinder.savedStateOf(this).restore(bundle)
    }

    /**
     * These methods only dispatch. Any change on screen arrives later through renderState or
     * reactTo, and only if the reducer posts something.
     */
    fun showAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(ChatHeaderState.AgentsLoaded(agents))
    }

    fun showAssignedAgent(assignedAgent: AuthorUi) {
        viewModel.dispatch(ChatHeaderState.AgentAssigned(assignedAgent))
    }

    fun showAgentLeft(agents: List<BeaconAgent>) {
        viewModel.dispatch(ChatHeaderState.AgentLeft(agents))
    }

    fun endChat(shouldAnimate: Boolean = true) {
        viewModel.dispatch(ChatHeaderState.ChatEnded(shouldAnimate))
    }

    override fun renderState(state: ChatHeaderViewState, restoring: Boolean) {
        // States flagged invalid are logged and skipped without touching any view.
        if (state.isInvalid) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }

        when (state.type) {
            // AGENTS and AGENT_LEFT render the same way. A null summary leaves the avatars as they
            // were last drawn.
            ChatHeaderStateType.AGENTS, ChatHeaderStateType.AGENT_LEFT -> {
                binding.title.text = state.title
                binding.subtitle1.text = state.subtitle
                state.agentsSummary?.apply {
                    binding.headerAvatars.renderAgents(this)
                }
            }
            ChatHeaderStateType.AGENT_ASSIGNED -> {
                // The name comes from a property of the view state, while the avatar is drawn from
                // the assigned agent's initials and photo.
                binding.assignedAgentName.text = state.assignedAgentName
                state.assignedAgent?.apply {
                    binding.assignedAgentAvatar.renderAvatarOrInitials(this.initials, this.photo)
                }
            }
            // ENDED rewrites only the title; the subtitle and avatars keep what was last rendered.
            ChatHeaderStateType.ENDED -> {
                binding.title.text = state.title
            }
            else -> {
                // no-op
            }
        }
    }

    override fun reactTo(event: ChatHeaderAnimation) {
        // Event names do not match the delegate names. For example, ChatEnded(shouldAnimate =
        // true) arrives as AnimateAgentsLoaded and calls onChatEnded, while Idle arrives as
        // AnimateChatEnded and calls onCollapse.
        when (event) {
            is ChatHeaderAnimation.Start -> motionSceneDelegate.onAgentAssigned()
            is ChatHeaderAnimation.AnimateAgentLeft -> motionSceneDelegate.onAgentLeft(event.hasAgents)
            is ChatHeaderAnimation.AnimateIdle -> motionSceneDelegate.onAgentsLoaded()
            is ChatHeaderAnimation.AnimateDone -> motionSceneDelegate.onNoAgentsFound()
            is ChatHeaderAnimation.AnimateAgentsLoaded -> motionSceneDelegate.onChatEnded()
            is ChatHeaderAnimation.AnimateChatEnded -> motionSceneDelegate.onCollapse()
        }
    }

    private fun requestClose() {
        // The chain is Idle, then the reducer's handleExit, then AnimateChatEnded, then
        // onCollapse.
        viewModel.dispatch(ChatHeaderState.Idle)
    }

    private fun applyStyle() {
        binding.title.applyBeaconTextColor(style)
        binding.subtitle1.applyBeaconTextColor(style)
        binding.assignedAgentName.applyBeaconTextColor(style)

        // The primary color fills the header background and divider. SRC_IN replaces the expand
        // icon's colour with it while keeping the icon's alpha.
        binding.headerBackground.setBackgroundColor(style.primaryColor)
        binding.divider.setBackgroundColor(style.primaryColor)
        binding.expandIcon.setColorFilter(style.primaryColor, PorterDuff.Mode.SRC_IN)

        binding.btnBack.setTintedImageDrawable(R.drawable.hs_beacon_ic_back, style.iconColor)
        binding.btnExit.setTintedImageDrawable(R.drawable.hs_beacon_ic_exit, style.iconColor)
    }

    private fun requestStateIfActive() {
        // Outside an Activity context nothing is requested. Without an open keyboard there is no
        // Idle action either.
        val activity = context as? Activity ?: return

        if (KeyboardVisibilityEvent.isKeyboardVisible(activity)) {
            requestClose()
        }
    }

    private fun registerKeyboardListener() {
        // No listener is set up outside an Activity context. Only keyboard opening dispatches;
        // closing does not restore the header.
        val activity = context as? Activity ?: return

        KeyboardVisibilityEvent.setEventListener(activity) { isOpen ->
            if (isOpen) {
                requestClose()
            }
        }
    }

    companion object ChatHeaderViewFactory {
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionSceneDelegate
        ): ChatHeaderView {
            // The layout comes from the activity's binding, so the activity must have inflated its
            // content before create is called.
            val motionLayout = chatActivity.binding.chatMotionLayout
            return ChatHeaderView(motionLayout, motionSceneDelegate).also {
                // The instance is bound to the activity's lifecycle inside also, so callers only
                // ever get an already-bound view.
                MviView.MviViewBinder.bindView(it, chatActivity)
            }
        }
    }
}
