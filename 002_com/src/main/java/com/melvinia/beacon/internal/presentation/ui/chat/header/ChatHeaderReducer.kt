/*
 * Turns header actions into new view states and one-off animation events, through the base
 * reducer's postState and postEvent. Each handler copies the previous state and changes only the
 * fields for its case. The agents and assigned-agent handlers return early when nothing has
 * changed. Whether an agent is currently assigned decides whether agent-list and agent-left
 * updates are applied or animated.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.agent.toAgentsUi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

internal class ChatHeaderReducer(
    private val stringResolver: BeaconStrings
) : BaseViewStateReducer<ChatHeaderState, ChatHeaderViewState, ChatHeaderAnimation>() {

    override fun initialState(): ChatHeaderViewState = ChatHeaderViewState(ChatHeaderStateType.INITIAL)

    override fun reduce(action: ChatHeaderState, previousState: ChatHeaderViewState) {
        when (action) {
            is ChatHeaderState.AgentsLoaded -> handleAgentsUpdate(action.agents, previousState)
            is ChatHeaderState.AgentAssigned -> handleAgentAssigned(action.agent, previousState)
            is ChatHeaderState.AgentLeft -> handleAgentLeft(action.agents, previousState)
            is ChatHeaderState.ChatEnded -> handleEnded(previousState, action.shouldAnimate)
            is ChatHeaderState.Idle -> handleExit()
        }
    }

    private fun handleAgentsUpdate(agents: List<BeaconAgent>, previousState: ChatHeaderViewState) {
        val summary = agents.toAgentsUi()

        // The new summary is compared to the stored one with ==, so a repeated AgentsLoaded with
        // the same agents posts neither a state nor an event.
        if (previousState.agentsSummary == summary) {
            return
        }

        postState(
            previousState.copy(
                type = ChatHeaderStateType.AGENTS,
                title = stringResolver.getChatHeadingTitleText(),
                subtitle = stringResolver.getChatHeadingSublabelText(),
                agentsSummary = summary
            )
        )

        // While an agent is assigned, the title, subtitle and summary are still updated, but no
        // animation is sent, so the assigned layout stays in place.
        if (previousState.assignedAgent != null) {
            return
        }

        // If no agent has a name, the event is AnimateDone, which the view turns into
        // onNoAgentsFound. Otherwise it is AnimateIdle, which becomes onAgentsLoaded.
        val anim = when {
            summary.namedItems.isEmpty() -> ChatHeaderAnimation.AnimateDone
            else -> ChatHeaderAnimation.AnimateIdle
        }

        postEvent(anim)
    }

    private fun handleAgentAssigned(agent: AuthorUi?, previousState: ChatHeaderViewState) {
        // If the agent is the same, or both are null, nothing is posted. A different agent,
        // including null after a non-null one, posts AGENT_ASSIGNED followed by Start.
        if (previousState.assignedAgent == agent) {
            return
        }

        postState(
            previousState.copy(
                type = ChatHeaderStateType.AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        postEvent(ChatHeaderAnimation.Start)
    }

    private fun handleAgentLeft(agents: List<BeaconAgent>, previousState: ChatHeaderViewState) {
        // AgentLeft is dropped unless an agent is assigned, so it cannot fire twice in a row
        // without a new assignment in between.
        if (previousState.assignedAgent == null) {
            return
        }

        val summary = agents.toAgentsUi()
        // This is worked out from the new list before the state is posted, and tells the animation
        // whether any named agents remain.
        val hasAgents = summary.namedItems.isNotEmpty()

        postState(
            previousState.copy(
                type = ChatHeaderStateType.AGENT_LEFT,
                title = stringResolver.getChatHeadingTitleText(),
                subtitle = stringResolver.getChatHeadingSublabelText(),
                agentsSummary = summary,
                assignedAgent = null
            )
        )
        postEvent(ChatHeaderAnimation.AnimateAgentLeft(hasAgents))
    }

    private fun handleExit() {
        // Idle leaves the view state as it is and only sends AnimateChatEnded, which the view maps
        // to onCollapse.
        postEvent(ChatHeaderAnimation.AnimateChatEnded)
    }

    private fun handleEnded(state: ChatHeaderViewState, shouldAnimate: Boolean) {
        // Only the type and title change here; the subtitle, agents summary and assigned agent are
        // carried over from the previous state.
        postState(
            state.copy(
                type = ChatHeaderStateType.ENDED,
                title = stringResolver.chatEndedTitle
            )
        )

        // With shouldAnimate false, only the title changes. With true, AnimateAgentsLoaded is also
        // sent, and the view maps it to onChatEnded.
        if (shouldAnimate) {
            postEvent(ChatHeaderAnimation.AnimateAgentsLoaded)
        }
    }
}
