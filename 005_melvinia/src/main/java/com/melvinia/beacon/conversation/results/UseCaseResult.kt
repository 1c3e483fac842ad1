/*
 * Outcome of an action with no payload: completion, or the failure.
 */
package com.melvinia.beacon.conversation.results

sealed class UseCaseResult {

    object Done : UseCaseResult()

    data class Error(val throwable: Throwable) : UseCaseResult()
}
