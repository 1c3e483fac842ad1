/*
 * Turns ChatHeaderAction values into ChatHeaderViewState changes plus one-off ChatHeaderEvent
 * animations. Each handler reads the previous state, applies a copied state tagged with a
 * ChatHeaderStage that tells the view which part to redraw, then sends the matching event; where
 * both happen, the state is applied before the event. Repeated agent lists and repeated
 * assignments are dropped, and an agent-left update is ignored unless an agent is assigned.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.form.model.AgentAvatarMapper
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.common.mvi.MviReducer

internal class ChatHeaderReducer(
    private val stringResolver: BeaconStringProvider
) : MviReducer<ChatHeaderViewState, ChatHeaderAction, ChatHeaderEvent>() {

    /**
     * Starts at INITIAL, a stage the view's render draws nothing for.
     */
    override fun getInitialState(): ChatHeaderViewState {
        return ChatHeaderViewState(
            viewStateUpdate = ChatHeaderStage.INITIAL
        )
    }

    override fun action(action: ChatHeaderAction, previousState: ChatHeaderViewState) {
        when (action) {
            is ChatHeaderAction.AgentsLoaded -> reduceAgentsLoaded(action.agents, previousState)
            is ChatHeaderAction.AgentAssigned -> reduceAgentAssigned(action.agent, previousState)
            is ChatHeaderAction.AgentLeft -> reduceAgentLeft(action.agents, previousState)
            ChatHeaderAction.EndChat -> reduceEnded(previousState)
            // A back press only sends a dismiss event and leaves the state as it was.
            ChatHeaderAction.BackPressed -> emitDismiss()
        }
    }

    private fun reduceAgentsLoaded(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        val beaconAgentAvatars = AgentAvatarMapper.map(agents)
        // Equality is checked on the mapped avatars, so a new list that maps to the same avatars
        // produces neither a state nor an event.
        if (previousState.agents == beaconAgentAvatars) {
            return
        }
        applyState(
            previousState.copy(
                viewStateUpdate = ChatHeaderStage.AGENTS,
                title = stringResolver.chatHeadingTitle(),
                subtitle = stringResolver.chatHeadingSubtitle(),
                agents = beaconAgentAvatars
            )
        )
        // While an agent is assigned, the list is still stored but the show/hide event is skipped;
        // it is only sent when no agent is assigned.
        if (previousState.assignedAgent != null) return
        // Example: an empty agent list yields HideAgents, and a list with one mapped avatar yields
        // ShowAgents.
        val event = if (beaconAgentAvatars.avatars.isEmpty()) {
            ChatHeaderEvent.HideAgents
        } else {
            ChatHeaderEvent.ShowAgents
        }
        sendEvent(event)
    }

    private fun reduceAgentAssigned(
        agent: ChatAgent,
        previousState: ChatHeaderViewState
    ) {
        // Assigning an agent equal to the current one is a no-op, so the assignment animation runs
        // once per distinct agent.
        if (previousState.assignedAgent == agent) {
            return
        }
        applyState(
            previousState.copy(
                viewStateUpdate = ChatHeaderStage.AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        sendEvent(ChatHeaderEvent.AgentAssignedEvent)
    }

    private fun reduceAgentLeft(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        // Without an assigned agent the whole update is dropped, including the new agent list.
        if (previousState.assignedAgent == null) {
            return
        }
        val beaconAgentAvatars = AgentAvatarMapper.map(agents)
        // Taken from the new list: if it maps to no avatars, the view receives
        // AnimateAgentLeft(false).
        val hasAgents = beaconAgentAvatars.avatars.isNotEmpty()
        // Restores the heading title and subtitle and clears assignedAgent, so a later
        // AgentAssigned for the same agent is no longer treated as a duplicate.
        applyState(
            previousState.copy(
                viewStateUpdate = ChatHeaderStage.AGENT_LEFT,
                title = stringResolver.chatHeadingTitle(),
                subtitle = stringResolver.chatHeadingSubtitle(),
                agents = beaconAgentAvatars,
                assignedAgent = null
            )
        )
        sendEvent(ChatHeaderEvent.AnimateAgentLeft(hasAgents))
    }

    private fun reduceEnded(previousState: ChatHeaderViewState) {
        // Only the title changes to the ended text; subtitle, agents and assignedAgent are kept.
        // There is no duplicate check, so each EndChat sends ChatEndedEvent again.
        applyState(
            previousState.copy(
                viewStateUpdate = ChatHeaderStage.ENDED,
                title = stringResolver.chatEndedTitle()
            )
        )
        sendEvent(ChatHeaderEvent.ChatEndedEvent)
    }

    private fun emitDismiss() {
        sendEvent(ChatHeaderEvent.DismissEvent)
    }
}
