/*
 * Describes the chat header's moves between layout states as a sealed set of singletons.
 * DualTransition pairs begin and end state ids taken from ChatHeaderState. SingleTransition points
 * at one transition id in the ui module's R resources. The abstract flag makes every object state
 * whether the move collapses the header.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.ui.R

internal sealed class HeaderTransition {
    /**
     * True for every DualTransition and for each SingleTransition that ends collapsed; false for
     * the five that start from the initial state or move between agent states without collapsing.
     */
    abstract val isCollapsingTransition: Boolean
    /**
     * Prints only the object name, e.g. CollapseAgents, without any of the ids.
     */
    override fun toString(): String = this::class.java.simpleName

    // Moves the header directly from one state to another, optionally without animating
    sealed class DualTransition(
        val beginId: Int,
        val endId: Int,
        val immediate: Boolean = false,
        override val isCollapsingTransition: Boolean
    ) : HeaderTransition() {
        /**
         * Like both of its siblings it sets immediate to true, so the header jumps between the two
         * states instead of animating.
         */
        object AgentsCollapsedToNoAgentsCollapsed : DualTransition(
            ChatHeaderState.AGENTS_COLLAPSED.resourceId,
            ChatHeaderState.NO_AGENTS_COLLAPSED.resourceId,
            immediate = true,
            isCollapsingTransition = true
        )

        /**
         * Begin and end are both CHAT_ENDED, so this names one target state rather than a move
         * between two; it still counts as collapsing.
         */
        object ChatEndedTransition : DualTransition(
            ChatHeaderState.CHAT_ENDED.resourceId,
            ChatHeaderState.CHAT_ENDED.resourceId,
            immediate = true,
            isCollapsingTransition = true
        )

        /**
         * Collapses the no-agents header without animating, whereas CollapseNoAgents runs a
         * motion-scene transition instead.
         */
        object NoAgentsExpandedToCollapsed : DualTransition(
            ChatHeaderState.NO_AGENTS_EXPANDED.resourceId,
            ChatHeaderState.NO_AGENTS_COLLAPSED.resourceId,
            immediate = true,
            isCollapsingTransition = true
        )
    }

    // Runs a transition defined in the header's motion scene
    sealed class SingleTransition(val transitionId: Int, override val isCollapsingTransition: Boolean) :
        HeaderTransition() {
        object InitialToNoAgentsExpanded : SingleTransition(
            R.id.transition_chat_header_initial_to_no_agents_expanded,
            isCollapsingTransition = false
        )

        /**
         * The bare false is isCollapsingTransition, the second constructor parameter; the objects
         * below pass the flag the same way.
         */
        object InitialToAgentsExpanded : SingleTransition(
            R.id.transition_chat_header_initial_to_agents_expanded, false
        )

        object StartToAgentAssignedCollapsed : SingleTransition(
            R.id.transition_chat_header_start_to_agent_assigned_collapsed,
            isCollapsingTransition = true
        )

        object NoAgentsToAgents : SingleTransition(
            R.id.transition_chat_header_no_agents_to_agents, false
        )

        object NoAgentsToAssignedAgent : SingleTransition(
            R.id.transition_chat_header_no_agents_to_assigned_agent, false
        )

        /**
         * Both ends are collapsed states, so the flag stays true even though only the agent part
         * of the header changes.
         */
        object NoAgentsCollapsedToAgentAssignedCollapsed : SingleTransition(
            R.id.transition_chat_header_no_agents_collapsed_to_agent_assigned_collapsed, true
        )

        object AgentsToAssignedAgent : SingleTransition(
            R.id.transition_chat_header_agents_to_assigned_agent, false
        )

        object AgentsCollapsedToAgentAssignedCollapsed : SingleTransition(
            R.id.transition_chat_header_agents_collapsed_to_agent_assigned_collapsed, true
        )

        /**
         * The three Collapse objects each shrink one expanded variant: no agents, agents or agent
         * assigned. All three report true.
         */
        object CollapseNoAgents : SingleTransition(
            R.id.transition_chat_header_collapse_no_agents, true
        )

        object CollapseAgents : SingleTransition(
            R.id.transition_chat_header_collapse_agents, true
        )

        object CollapseAgentAssigned : SingleTransition(
            R.id.transition_chat_header_collapse_agent_assigned, true
        )
    }
}
