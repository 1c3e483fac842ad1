/*
 * Models three mutually exclusive configurations as a sealed hierarchy, so a when over AskState
 * must handle each case.
 */
package com.melvinia.beacon.state

import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.FocusMode

internal sealed class AskState {
    /**
     * Carries agents and chat flags but no suggestions.
     */
    data class AskOnly(
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val chatEnabled: Boolean,
        val agents: List<BeaconAgent>
    ) : AskState()

    /**
     * Holds suggestions only, with no agents or chat flags.
     */
    data class AnswersOnly(val suggestions: List<ArticleUI>) : AskState()

    /**
     * Combines suggestions with agents and a focus mode, and unlike AskOnly it has no chatEnabled
     * flag.
     */
    data class AskAnswers(
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode
    ) : AskState()
}
