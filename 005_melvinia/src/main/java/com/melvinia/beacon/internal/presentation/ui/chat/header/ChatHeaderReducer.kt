/*
 * Turns agent updates for the chat header into header view states and one-off animation events.
 * reduce sends each action to a handler, which copies the previous state with a
 * ChatHeaderViewStateUpdate tag naming the part that changed and then usually sends one
 * HeaderAnimation. Handlers check previousState first, so an unchanged agent list or the same
 * assigned agent posts no state and sends no event. AgentsHidden never changes state and only
 * sends AnimationStop.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.core.common.agent.model.toAgentsUi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.AuthorUi

internal class ChatHeaderReducer(
    private val stringResolver: BeaconStrings
) : BaseViewStateReducer<HeaderAgentUpdate, ChatHeaderViewState, HeaderAnimation>() {

    /**
     * The first state carries only the INITIAL tag, which the header view does not draw.
     */
    override fun createInitialState(): ChatHeaderViewState =
        ChatHeaderViewState(chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.INITIAL)

    override fun reduce(
        action: HeaderAgentUpdate,
        previousState: ChatHeaderViewState
    ) {
        when (action) {
            is HeaderAgentUpdate.AgentsLoaded -> updateAgents(action.agents, previousState)
            is HeaderAgentUpdate.AgentAssigned -> reduceAgentAssigned(action.agent, previousState)
            is HeaderAgentUpdate.AgentsCleared -> reduceEnded(previousState)
            is HeaderAgentUpdate.AgentLeft -> reduceAgentLeft(action.agents, previousState)
            is HeaderAgentUpdate.AgentsHidden -> emitDismiss()
        }
    }

    private fun updateAgents(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        val agentsUi: AgentsUi = agents.toAgentsUi()
        if (previousState.agents == agentsUi) return //We see that no changes occurred, thus no events occur.

        postState(
            previousState.copy(
                chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENTS,
                title = stringResolver.chatHeadingTitleText,
                subtitle1 = stringResolver.chatHeadingSublabelText,
                agents = agentsUi,
            )
        )

        // Once an agent is assigned, a new list still updates the state but sends no animation
        // event.
        if (previousState.assignedAgent != null) return

        // An empty named list sends AnimationStart, while a list with, say, two named agents sends
        // AnimationIdle.
        val shouldAnimateChatFirstAnimation =
            when(agentsUi.namedItems.isEmpty()){
                true -> HeaderAnimation.AnimationStart
                else -> HeaderAnimation.AnimationIdle
            }
        sendEvent(
            shouldAnimateChatFirstAnimation
        )

    }

    private fun reduceAgentAssigned(
        agent: AuthorUi,
        previousState: ChatHeaderViewState
    ) {
        // Assigning the agent who is already assigned is ignored, so the reset animation runs only
        // on a real change.
        if (previousState.assignedAgent == agent) return
        postState(
            previousState.copy(
                chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        sendEvent(HeaderAnimation.AnimationReset)
    }

    private fun reduceAgentLeft(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        // AgentLeft with no assigned agent is ignored, so its agent list is not applied either.
        if (previousState.assignedAgent == null) return
        val agentsUi = agents.toAgentsUi()
        // The flag tells the leave animation whether any named agents remain in the new list.
        val hasAgents = agentsUi.namedItems.isNotEmpty()

        postState(
            previousState.copy(
                chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENT_LEFT,
                title = stringResolver.chatHeadingTitleText,
                subtitle1 = stringResolver.chatHeadingSublabelText,
                agents = agentsUi,
                assignedAgent = null,
            )
        )
        sendEvent(HeaderAnimation.AnimateAgentLeft(hasAgents))
    }

    /**
     * ENDED replaces only the title, so the subtitle, agents and assigned agent stay as they were.
     */
    private fun reduceEnded(previousState: ChatHeaderViewState) {
        postState(
            previousState.copy(
                chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.ENDED,
                title = stringResolver.chatEndedTitle
            )
        )
        sendEvent(HeaderAnimation.AnimationEnd)
    }

    private fun emitDismiss() {
        sendEvent(HeaderAnimation.AnimationStop)
    }
}
