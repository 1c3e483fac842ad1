package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleObserver

import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel

import databinding.ChatHeaderBinding

import di.KoinAware

import extensions.ImageTinter
import extensions.TextStyler
import extensions.isActive

import headerstate.ChatHeaderStateType
import headerstate.ChatHeaderViewState

import model.Agent

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.koin.core.component.inject
import org.koin.core.qualifier.named

import resources.BeaconColors
import resources.StringResolver

import timber.log.Timber

internal class ChatHeaderView private constructor(
    private val motionLayout: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatHeaderState, ChatHeaderViewState, ChatHeaderAnimation>,
    KoinAware,
    LifecycleObserver {

    /**
     * The qualifier must match the name the view model is registered under in Koin, or injection
     * fails.
     */
    override val viewModel: MviViewModel by inject(named("CV_CHAT_HEADER"))
    private val style: BeaconColors by inject()
    /**
     * The binding is made on the motion layout's parent, so that parent must hold the chat header
     * views.
     */
    private val binding = ChatHeaderBinding.bind(motionLayout.parent as View)
    private val stringResolver: StringResolver by inject()
    private val context: Context = motionLayout.context

    private var onBackClick: ((View) -> Unit)? = null
    private var onExitClick: ((View) -> Unit)? = null

    /**
     * Clicks forward to callbacks that may be set later, and until then they do nothing.
     */
    init {
        binding.btnBack.contentDescription = stringResolver.navigationDescription
        binding.btnBack.setOnClickListener { view -> onBackClick?.invoke(view) }
        binding.btnExit.contentDescription = stringResolver.navigationDescription
        binding.btnExit.setOnClickListener { view -> onExitClick?.invoke(view) }

        binding.headerAvatars.setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        // Styling and the keyboard listener are set up before the Idle request, so the first
        // action finds them in place.
        applyStyle()
        registerKeyboardListener()
        requestStateIfActive()
    }

    fun setOnBackClickListener(callback: (view: View) -> Unit) {
        this.onBackClick = callback
    }

    fun setOnExitClickListener(callback: (view: View) -> Unit) {
        this.onExitClick = callback
    }

    /**
     * The view model owns the view state, so saving and restoring go through it.
     */
    fun saveState(bundle: Bundle) {
        viewModel.saveViewState(bundle)
    }

    fun restoreState(bundle: Bundle) {
        viewModel.restoreViewState(bundle)
    }

    fun showAgents(agents: List<Agent>) {
        viewModel.interpret(ChatHeaderState.AgentsLoaded(agents))
    }

    fun showAssignedAgent(assignedAgent: Agent) {
        viewModel.interpret(ChatHeaderState.AgentAssigned(assignedAgent))
    }

    fun showAgentLeft(agents: List<Agent>) {
        viewModel.interpret(ChatHeaderState.AgentLeft(agents))
    }

    /**
     * The default is to animate. Pass false to show the ended state with no animation.
     */
    fun endChat(shouldAnimate: Boolean = true) {
        viewModel.interpret(ChatHeaderState.ChatEnded(shouldAnimate))
    }

    override fun render(state: ChatHeaderViewState) {
        // States marked invalid are dropped before any widget is touched.
        if (state.isInvalid) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }

        // Each type updates only its own widgets, and all others keep whatever was last rendered.
        when (state.type) {
            ChatHeaderStateType.AGENTS, ChatHeaderStateType.AGENT_LEFT -> {
                binding.title.text = state.title
                binding.subtitle1.text = state.subtitle
                // A null summary leaves the avatars unchanged.
                state.agentsSummary?.apply {
                    binding.headerAvatars.renderAgents(this)
                }
            }
            ChatHeaderStateType.AGENT_ASSIGNED -> {
                binding.assignedAgentName.text = state.assignedAgentName
                state.assignedAgent?.apply {
                    binding.assignedAgentAvatar.renderAvatarOrInitials(this.avatarUrl, this.initials)
                }
            }
            // Only the title changes, and the subtitle and avatars keep their last values.
            ChatHeaderStateType.ENDED -> {
                binding.title.text = state.title
            }
            else -> {
                // no-op
            }
        }
    }

    /**
     * Each animation event maps one-to-one to a motion scene call.
     */
    override fun reactTo(event: ChatHeaderAnimation) {
        when (event) {
            is ChatHeaderAnimation.Start -> motionSceneDelegate.animateStart()
            is ChatHeaderAnimation.AnimateAgentLeft -> motionSceneDelegate.animateAgentLeft(event.hasAgents)
            is ChatHeaderAnimation.AnimateIdle -> motionSceneDelegate.animateIdle()
            is ChatHeaderAnimation.AnimateDone -> motionSceneDelegate.animateDone()
            is ChatHeaderAnimation.AnimateAgentsLoaded -> motionSceneDelegate.animateAgentsLoaded()
            is ChatHeaderAnimation.AnimateChatEnded -> motionSceneDelegate.animateChatEnded()
        }
    }

    private fun requestClose() {
        viewModel.interpret(ChatHeaderState.Idle)
    }

    private fun applyStyle() {
        TextStyler.style(binding.title, style)
        TextStyler.style(binding.subtitle1, style)
        TextStyler.style(binding.assignedAgentName, style)

        binding.headerBackground.setBackgroundColor(style.accentColor)
        binding.divider.setBackgroundColor(style.accentColor)
        binding.expandIcon.setColorFilter(style.accentColor, PorterDuff.Mode.SRC_IN)

        ImageTinter.tint(binding.btnBack, R.drawable.hs_beacon_ic_back, style.iconTint)
        ImageTinter.tint(binding.btnExit, R.drawable.hs_beacon_ic_exit, style.iconTint)
    }

    private fun requestStateIfActive() {
        // Outside an Activity context nothing is requested. An inactive activity also gets no Idle
        // action.
        val activity = context as? Activity ?: return

        if (activity.isActive()) {
            requestClose()
        }
    }

    private fun registerKeyboardListener() {
        // Without an Activity context no keyboard listener is registered.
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
            val motionLayout = chatActivity.binding.chatMotionLayout
            return ChatHeaderView(motionLayout, motionSceneDelegate).also {
                // The view is bound to the chat activity's lifecycle right after it is built.
                it.bindLifecycleOwner(chatActivity)
            }
        }
    }
}
