/*
 * Models the home screen as exactly one of three closed variants, so a when over HomeConfig must
 * handle every layout.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.model.FocusMode

internal sealed class HomeConfig {
    data class AnswersOnly(
        val suggestions: List<ArticleUI>
    ) : HomeConfig()

    data class AskOnly(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: List<BeaconAgent>
    ) : HomeConfig()

    /**
     * Carries the fields of both other variants plus a FocusMode.
     */
    data class AskAnswers(
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode
    ) : HomeConfig()
}
