/*
 * Drives the chat header's MotionLayout between ChatHeaderDisplayState values in response to chat
 * events. Each public on… method picks a ChatTransition from the current state. startTransition
 * loads it through setTransition, then plays it forward or reversed unless the header already sits
 * at the target constraint set. currentState and currentTransition are shared: setTransition,
 * startTransition, the completion listener and onChatEnded all write them. When a transition
 * completes, the listener records the reached state and preloads the collapse transition that
 * matches it.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import com.melvinia.beacon.internal.presentation.ui.chat.ChatHeaderDisplayState.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatTransition.ConstraintTransition
import com.melvinia.beacon.internal.presentation.ui.chat.ChatTransition.ConstraintTransition.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatTransition.MotionSceneTransition
import com.melvinia.beacon.internal.presentation.ui.chat.ChatTransition.MotionSceneTransition.*
import com.melvinia.beacon.internal.presentation.extensions.views.isInLandscape
import timber.log.Timber

/**
 * This Delegate is responsible for controlling how these motions take place.
 */
internal class ChatMotionSceneDelegate(private val motionLayout: MotionLayout) {
    /**
     * Seeded from the constraint set the layout shows at construction. After that it is kept in
     * step by the requests made here and by completion callbacks, not read back from the layout.
     */
    private var currentState: ChatHeaderDisplayState = ChatHeaderDisplayState.fromStateId(motionLayout.currentState)

    /**
     * This field has two purposes:
     *
     * - It holds metadata for us when applying transitions to the header.
     * For example, when receiving a new transition request we want to
     * check if we're already in that transition. This object is null-safe,
     * which removes the need to check for nullability.
     *
     * - It holds an important assumption: that the ongoing transition should
     * not be interrupted for any reason. Unless, we're performing a
     * [ChatTransition.ConstraintTransition.ChatEndedTransition].
     * This transition has high priority and interrupts any other ongoing transitions.
     */
    private var currentTransition: ChatTransition = NoAgentsExpandedToCollapsed

    /**
     * Whether we've configured landscape or not. Calculated at most once and then memoised.
     */
    private val landscapeCheck: Boolean by lazy { (motionLayout.getContext() as? Activity)?.isInLandscape == true }

    private fun setCurrentState(value: ChatHeaderDisplayState) {
        if (currentState != value) {
            Timber.v("CurrentState updated: $value")
        }
        currentState = value
    }

    private fun isLandscape(): Boolean {
        return landscapeCheck
    }

    /**
     * Maps each collapsed state to the collapse transition that ends in it. The listener loads it
     * at progress 1, so the layout rests at that transition's end. Other states give null.
     */
    private fun collapseTransitionFor(state: ChatHeaderDisplayState) = when (state) {
        NO_AGENTS_COLLAPSED -> CollapseNoAgents
        ChatHeaderDisplayState.AGENTS_COLLAPSED -> CollapseAgents
        ChatHeaderDisplayState.ASSIGNED_AGENT_COLLAPSED -> CollapseAssignedAgent
        else -> null
    }

    /**
     * Returns the collapse transition that starts from each expanded state; ENTRY_POINT counts as
     * no-agents expanded. onCollapse plays it, and the listener preloads it at progress 0. Other
     * states give null, and callers then do nothing.
     */
    private fun expandTransitionFor(state: ChatHeaderDisplayState) = when (state) {
        ENTRY_POINT, NO_AGENTS_EXPANDED -> CollapseNoAgents
        AGENTS_EXPANDED -> CollapseAgents
        ChatHeaderDisplayState.ASSIGNED_AGENT_EXPANDED -> CollapseAssignedAgent
        else -> null
    }

    /**
     * A null transition is ignored. In landscape only collapsing transitions pass, so the header
     * is never expanded there.
     */
    private fun startTransition(transition: ChatTransition?, reverse: Boolean = false) {
        if (transition == null) return
        Timber.i("ChatTransition request: $transition (Reversed: $reverse)")

        if (isLandscape() && !transition.isCollapsing()) {
            Timber.i("ChatTransition request rejected. We're in landscape and it's not a collapsing transition")
            return
        }

        // Reversed playback starts from the end: setTransition snaps the layout to progress 1, so
        // transitionToStart animates back to the begin set.
        val progress = if (reverse) 1f else 0f

        setTransition(transition, progress)

        // A MotionSceneTransition reads its start and end sets from the scene at runtime; a
        // ConstraintTransition carries them itself. Example: onAgentLeft with
        // AgentsCollapsedToAssignedCollapsed reversed snaps to its assigned-collapsed end and
        // targets the agents-collapsed start. Because the two differ, it animates to start.
        val newConstraintState = when (transition) {
            is MotionSceneTransition -> {
                val transitions = motionLayout.getTransition(transition.getBeginId())
                if (reverse) transitions.startConstraintSetId else transitions.endConstraintSetId
            }
            is ConstraintTransition -> {
                if (reverse) transition.beginId else transition.endId
            }
        }

        // If, after going through all this we realise we're already in the final state (since the
        // state has been updated before actually transitioning), avoid interfering with the transition
        // that's already happening.
        if (newConstraintState != currentState.resourceId) {
            Timber.i("Executing transition: $transition. Transitioning to ${ChatHeaderDisplayState.fromStateId(newConstraintState)}")
            // currentState moves to the target before the animation runs. A second identical
            // request arriving mid-animation therefore finds the header already in the final state
            // and is skipped.
            setCurrentState(ChatHeaderDisplayState.fromStateId(newConstraintState))
            if (reverse) {
                motionLayout.transitionToStart()
            } else {
                motionLayout.transitionToEnd()
            }
        } else {
            Timber.i("NOT executing transition: $transition. We're already in the final state.")
        }
    }

    /**
     * If the request equals the current transition, it returns early without touching progress or
     * currentState. Because currentTransition starts as NoAgentsExpandedToCollapsed, a first
     * request for that transition is treated as already loaded.
     */
    private fun setTransition(chatTransition: ChatTransition, progress: Float = 0f) {
        if (currentTransition == chatTransition) {
            Timber.i("Already in $chatTransition. Nothing to do.")
            return
        }
        Timber.i("ChatTransition set: $chatTransition")
        currentTransition = chatTransition
        when (chatTransition) {
            is MotionSceneTransition -> motionLayout.setTransition(chatTransition.getBeginId())
            is ConstraintTransition -> {
                motionLayout.setTransition(chatTransition.beginId, chatTransition.endId)
                // Immediate constraint transitions get a 10 ms duration, so they effectively jump
                // to the target.
                if (chatTransition.immediate) {
                    motionLayout.setTransitionDuration(10)
                }
            }
        }

        // Records the state the layout now rests at: the start state for progress 0, or the end
        // state after forcing progress to 1.
        val newState: Int
        if (progress == 0f) {
            newState = motionLayout.getStartState()
        } else {
            motionLayout.progress = 1f
            newState = motionLayout.getEndState()
        }

        setCurrentState(ChatHeaderDisplayState.fromStateId(newState))
    }

    /**
     * Ignores UNKNOWN ids, and ignores every completion while the chat-ended transition is
     * current, so nothing overrides the CHAT_ENDED header. Otherwise it records the reached state
     * and loads the matching collapse transition. It loads it at progress 0 from an expanded
     * state, or at progress 1 when the header is already collapsed.
     */
    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionCompleted(ml: MotionLayout, stateId: Int) {
            val state = ChatHeaderDisplayState.fromStateId(stateId)

            Timber.e("Transition completed. State: $state")

            if (state != ChatHeaderDisplayState.UNKNOWN && currentTransition !is ChatTransition.ConstraintTransition.ChatEndedTransition) {
                // Last transition ended.
                setCurrentState(state)

                // Prepare the collapse transition that matches the state we've just reached.
                expandTransitionFor(state)?.let { setTransition(it) }
                    ?: collapseTransitionFor(state)?.let { setTransition(it, 1f) }
            }
        }
    }

    /**
     * Placed after transitionListener because Kotlin runs property initialisers and init blocks in
     * declaration order. Placed earlier, the listener would still be null here.
     */
    init {
        motionLayout.addTransitionListener(transitionListener)
    }

    /**
     * Each event handler reacts only to the states it lists; any other current state leaves the
     * header untouched.
     */
    fun onAgentsLoaded() {
        Timber.d("AgentsLoaded. CurrentState: $currentState")
        when (currentState) {
            ENTRY_POINT -> startTransition(InitialToAgentsExpanded)
            NO_AGENTS_EXPANDED -> startTransition(NoAgentsToAgents)
            // From CHAT_ENDED, playing CollapseAgents also replaces ChatEndedTransition as the
            // current transition, which lets the completion listener react again.
            NO_AGENTS_COLLAPSED, CHAT_ENDED -> startTransition(CollapseAgents)
            else -> null
        }
    }

    fun onNoAgentsFound() {
        Timber.d("NoAgentsFound. CurrentState: $currentState")
        when (currentState) {
            ENTRY_POINT -> startTransition(InitialToNoAgentsExpanded)
            AGENTS_COLLAPSED -> startTransition(AgentsCollapsedToNoAgentsCollapsed)
            else -> null
        }
    }

    fun onAgentAssigned() {
        Timber.d("AgentAssigned. CurrentState: $currentState")
        when (currentState) {
            ENTRY_POINT -> startTransition(StartToAssignedCollapsed)
            ChatHeaderDisplayState.NO_AGENTS_EXPANDED -> startTransition(NoAgentsToAssignedAgent)
            ChatHeaderDisplayState.NO_AGENTS_COLLAPSED -> startTransition(NoAgentsCollapsedToAssignedCollapsed)
            ChatHeaderDisplayState.AGENTS_COLLAPSED -> startTransition(AgentsCollapsedToAssignedCollapsed)
            ChatHeaderDisplayState.AGENTS_EXPANDED -> startTransition(AgentsToAssignedAgent)
            else -> null
        }
    }

    /**
     * The reversed transition is chosen by where the header should land. It goes to agents or
     * no-agents, collapsed or expanded to match the assigned state being left.
     */
    fun onAgentLeft(willHaveAgentsAfterLeaving: Boolean) {
        Timber.d("AgentLeft. CurrentState: $currentState")
        when (currentState) {
            ChatHeaderDisplayState.ASSIGNED_AGENT_COLLAPSED -> {
                if (willHaveAgentsAfterLeaving) {
                    startTransition(AgentsCollapsedToAssignedCollapsed, reverse = true)
                } else {
                    startTransition(NoAgentsCollapsedToAssignedCollapsed, reverse = true)
                }
            }
            ChatHeaderDisplayState.ASSIGNED_AGENT_EXPANDED -> {
                if (willHaveAgentsAfterLeaving) {
                    startTransition(AgentsToAssignedAgent, reverse = true)
                } else {
                    startTransition(NoAgentsToAssignedAgent, reverse = true)
                }
            }
            else -> null
        }
    }

    /**
     * Bypasses startTransition and setTransition, so landscape does not block it. It marks
     * ChatEndedTransition as current directly so the completion listener stops reacting. It then
     * moves the layout to the CHAT_ENDED set and applies that set's constraints with updateState.
     */
    fun onChatEnded() {
        Timber.d("ChatEnded. CurrentState: $currentState")
        // Overrides the concept of a collapsing transition. It is the highest priority transition.
        currentTransition = ConstraintTransition.ChatEndedTransition
        val transitionState = CHAT_ENDED
        setCurrentState(transitionState)
        motionLayout.transitionToState(transitionState.resourceId)
        motionLayout.updateState(transitionState.resourceId, motionLayout.getConstraintSet(transitionState.resourceId))
    }

    /**
     * Plays the collapse transition for the current expanded state; from a collapsed or any other
     * state nothing happens.
     */
    fun onCollapse() {
        Timber.d("Collapse. CurrentState: $currentState")
        startTransition(expandTransitionFor(currentState))
    }
}
