/*
 * Ties the header section of the chat screen's MotionLayout to an injected reducer view model.
 * Public methods dispatch HeaderAgentUpdate actions, renderState writes each state into the header
 * views, and reactTo passes HeaderAnimation events to the ChatMotionSceneDelegate. Instances come
 * only from create, which finds the layout and then calls bindView. Construction wires the
 * buttons, applies theme colours and listens for the soft keyboard, dispatching AgentsHidden
 * whenever it opens. State can also be saved to and restored from a Bundle.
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
import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.applyButtonColors
import com.melvinia.beacon.internal.presentation.extensions.views.isKeyboardVisible
import com.melvinia.beacon.internal.presentation.extensions.views.setTintedIcon
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.ViewStateSaver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.AuthorUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber

internal class ChatHeaderView private constructor(
    private val layout: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<HeaderAgentUpdate, ChatHeaderViewState, HeaderAnimation>,
    LayoutContainer,
    KoinComponentHolder,
    LifecycleObserver {

    /**
     * The click listeners read these callbacks at click time, so they can be set after
     * construction, and a click does nothing while they are null.
     */
    var onBackClick: ((View) -> Unit)? = null
    var onExitClick: ((View) -> Unit)? = null

    override val containerView: MotionLayout
        get() = layout

    /**
     * The keyboard steps below run only when this context is an Activity and are skipped
     * otherwise.
     */
    private val context = layout.context

    /**
     * Resolved from Koin by its qualifier, and every public method below dispatches through it.
     */
    override val viewModel: ReducerViewModel<HeaderAgentUpdate, ChatHeaderViewState, HeaderAnimation> by inject(named("CV_CHAT_HEADER"))

    private val theme: PageState by inject()

    private val stringResolver: BeaconStrings by inject()

    /**
     * Buttons and theme are set up first, and dispatchWhenVisible runs last so a keyboard that is
     * already open at creation also dispatches AgentsHidden.
     */
    init {
        containerView.run {
            val btnBack = findViewById<ImageView>(R.id.btnBack)
            btnBack.contentDescription = stringResolver.endChatText
            btnBack.setOnClickListener { onBackClick?.invoke(it) }
            val btnExit = findViewById<ImageView>(R.id.btnExit)
            btnExit.contentDescription = stringResolver.endChatText
            btnExit.setOnClickListener { onExitClick?.invoke(it) }
            findViewById<AgentsView>(R.id.headerAvatars).setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        }
        applyTheme()
        registerKeyboardListener()
        dispatchWhenVisible()
    }

    private fun dispatchBackPressed() {
        viewModel.dispatch(HeaderAgentUpdate.AgentsHidden)
    }

    private fun applyTheme() {
        containerView.run {
            findViewById<TextView>(R.id.title).applyButtonColors(theme)
            findViewById<TextView>(R.id.subtitle1).applyButtonColors(theme)
            findViewById<TextView>(R.id.assignedAgentName).applyButtonColors(theme)
            // The toolbar, the collapsible section and the curved section's tint all use
            // theme.pageSize, while text and icons take their colours from theme.page.
            findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(theme.pageSize)
            findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(theme.pageSize)
            findViewById<ImageView>(R.id.headerCurvedSection).background.let {
                DrawableCompat.setTint(it, theme.pageSize)
            }
            findViewById<ImageView>(R.id.btnBack).setTintedIcon(id = R.drawable.hs_beacon_ic_back, color = theme.page)
            findViewById<ImageView>(R.id.btnExit).setTintedIcon(id = R.drawable.hs_beacon_ic_exit, color = theme.page)
        }
    }

    private fun dispatchWhenVisible() {
        (context as? Activity)?.let {
            if (it.isKeyboardVisible) {
                dispatchBackPressed()
            }
        }
    }

    private fun registerKeyboardListener() {
        (context as? Activity)?.let {
            KeyboardVisibilityEvent.setEventListener(
                it,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        // Only opening the keyboard dispatches anything, and closing it leaves the
                        // header alone.
                        if (isOpen) {
                            dispatchBackPressed()
                        }
                    }
                })
        }

    }

    override fun renderState(
        state: ChatHeaderViewState,
        onlyRegisterListeners: Boolean
    ) {
        // A state with this flag is dropped whole, and none of its fields reach the views.
        if (state.isTitleEmptyWithAgents) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }

        // Each tag updates only its own views; for example, AGENT_ASSIGNED leaves title and
        // subtitle as they are, and any other tag, such as INITIAL, draws nothing.
        when (state.chatHeaderViewStateUpdate) {
            ChatHeaderViewStateUpdate.AGENTS,
            ChatHeaderViewStateUpdate.AGENT_LEFT -> {

                containerView.findViewById<TextView>(R.id.title).text = state.title
                containerView.findViewById<TextView>(R.id.subtitle1).text = state.subtitle1

                // If agents is null, the avatar row keeps whatever it showed before.
                state.agents?.let {
                    containerView.findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                }
            }
            ChatHeaderViewStateUpdate.AGENT_ASSIGNED -> {
                containerView.findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName
                // If assignedAgent is null, the name text is still set but the avatar is not
                // redrawn.
                state.assignedAgent?.let {
                    containerView.findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(it.initials, it.photo)
                }
            }
            ChatHeaderViewStateUpdate.ENDED -> {
                containerView.findViewById<TextView>(R.id.title).text = state.title
            }
            else -> {

            }
        }

    }

    /**
     * Each event maps to exactly one delegate call, and AnimateAgentLeft forwards whether named
     * agents remain.
     */
    override fun reactTo(event: HeaderAnimation) {
        when(event){
            is HeaderAnimation.AnimationReset -> {
                motionSceneDelegate.reset()
            }
            is HeaderAnimation.AnimateAgentLeft -> {
                motionSceneDelegate.animateAgentLeft(event.hasAgents)
            }
            is HeaderAnimation.AnimationIdle -> {
                motionSceneDelegate.idle()
            }
            is HeaderAnimation.AnimationStart -> {
                motionSceneDelegate.start()
            }
            is HeaderAnimation.AnimationEnd -> {
                motionSceneDelegate.end()
            }
            is HeaderAnimation.AnimationStop -> {
                motionSceneDelegate.stop()
            }
        }
    }

    /**
     * Built lazily, so savedStateOf first runs on the first save or restore call.
     */
    private val stateSaver: ViewStateSaver<HeaderAgentUpdate, ChatHeaderViewState, HeaderAnimation> by lazy {
        savedStateOf()
    }

    fun saveState(outState: Bundle) {
        stateSaver.save(outState)
    }

    fun restoreState(savedState: Bundle) {
        stateSaver.restore(savedState)
    }

    fun updateAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(HeaderAgentUpdate.AgentsLoaded(agents))
    }

    /**
     * Assigns the given [assignedAgent] to the chat header.
     *
     * This method updates the current state by dispatching a new action
     * to inform that an agent has been assigned to this chat.
     *
     * @param assignedAgent The chat item representing the agent to be assigned.
     */
    fun assignAgent(assignedAgent: AuthorUi) {
        viewModel.dispatch(HeaderAgentUpdate.AgentAssigned(assignedAgent))
    }

    /**
     * ChatHeaderReducer takes this list as the header's agent list once the assigned agent is
     * cleared.
     */
    fun removeAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(HeaderAgentUpdate.AgentLeft(agents))
    }

    fun endChat() {
        viewModel.dispatch(HeaderAgentUpdate.AgentsCleared)
    }

    companion object {
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionSceneDelegate
        ): ChatHeaderView {
            // The activity layout must contain chatMotionLayout, and the header views looked up in
            // init must be inside it.
            val layout = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            val view = ChatHeaderView(
                layout = layout,
                motionSceneDelegate = motionSceneDelegate
            )
            // bindView runs after the constructor, so buttons, theme and keyboard listener are
            // already set up when binding starts.
            view.bindView(chatActivity)
            return view
        }
    }
}
