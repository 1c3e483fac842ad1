/*
 * Names each header motion the delegate can request, as a singleton carrying the ids MotionLayout
 * needs and whether it collapses the header. MotionSceneTransition objects point at a transition
 * declared in the motion scene, and the delegate looks up that transition's start and end sets.
 * ConstraintTransition objects name their begin and end constraint sets directly, taken from
 * ChatHeaderDisplayState. isCollapsing decides what may run in landscape.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.annotation.IdRes
import com.melvinia.beacon.ui.R

internal sealed class ChatTransition {
    abstract fun isCollapsing(): Boolean

    /**
     * transitionId is a scene transition id passed to MotionLayout.setTransition and
     * getTransition, not a constraint set id.
     */
    sealed class MotionSceneTransition(
        @IdRes private val transitionId: Int,
        private val collapsing: Boolean
    ) : ChatTransition() {

        fun getBeginId() = transitionId
        override fun isCollapsing() = collapsing

        object NoAgentsToAgents : MotionSceneTransition(R.id.transition_chat_header_no_agents_to_agents, false)

        object AgentsToAssignedAgent : MotionSceneTransition(R.id.transition_chat_header_agents_to_assigned_agent, false)

        object NoAgentsToAssignedAgent : MotionSceneTransition(R.id.transition_chat_header_no_agents_to_assigned_agent, false)

        object InitialToAgentsExpanded : MotionSceneTransition(R.id.transition_chat_header_initial_to_agents_expanded, false)

        object CollapseNoAgents : MotionSceneTransition(R.id.transition_chat_header_collapse_no_agents, true)

        object CollapseAgents : MotionSceneTransition(R.id.transition_chat_header_collapse_agents, true)

        object CollapseAssignedAgent : MotionSceneTransition(R.id.transition_chat_header_collapse_agent_assigned, true)

        object StartToAssignedCollapsed : MotionSceneTransition(R.id.transition_chat_header_start_to_agent_assigned_collapsed, true)

        object InitialToNoAgentsExpanded : MotionSceneTransition(R.id.transition_chat_header_initial_to_no_agents_expanded, false)

        object AgentsCollapsedToAssignedCollapsed : MotionSceneTransition(R.id.transition_chat_header_agents_collapsed_to_agent_assigned_collapsed, true)

        object NoAgentsCollapsedToAssignedCollapsed : MotionSceneTransition(R.id.transition_chat_header_no_agents_collapsed_to_agent_assigned_collapsed, true)
    }

    /**
     * When immediate is true, the delegate shortens the duration to 10 ms after loading the
     * begin/end pair.
     */
    sealed class ConstraintTransition(
        @IdRes val beginId: Int,
        @IdRes val endId: Int,
        val immediate: Boolean,
        private val collapsing: Boolean
    ) : ChatTransition() {

        override fun isCollapsing() = collapsing

        object NoAgentsExpandedToCollapsed : ConstraintTransition(
            beginId = ChatHeaderDisplayState.NO_AGENTS_EXPANDED.resourceId,
            endId = ChatHeaderDisplayState.NO_AGENTS_COLLAPSED.resourceId,
            immediate = true,
            collapsing = true
        )

        object AgentsCollapsedToNoAgentsCollapsed : ConstraintTransition(
            beginId = ChatHeaderDisplayState.AGENTS_COLLAPSED.resourceId,
            endId = ChatHeaderDisplayState.NO_AGENTS_COLLAPSED.resourceId,
            immediate = true,
            collapsing = true
        )

        /**
         * Begin and end are the same set. The delegate assigns this object directly to
         * currentTransition as a marker rather than loading it through setTransition.
         */
        object ChatEndedTransition : ConstraintTransition(
            beginId = ChatHeaderDisplayState.CHAT_ENDED.resourceId,
            endId = ChatHeaderDisplayState.CHAT_ENDED.resourceId,
            immediate = true,
            collapsing = true
        )
    }

    /**
     * The simple class name makes each singleton log under its object name, for example
     * CollapseAgents.
     */
    override fun toString(): String {
        return javaClass.simpleName
    }
}
