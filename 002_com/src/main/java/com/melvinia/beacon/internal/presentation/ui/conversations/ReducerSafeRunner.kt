/*
 * Runs the suspend function and hands any thrown Exception to onError instead of rethrowing it;
 * invokeSafely needs a CoroutineScope receiver.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import kotlinx.coroutines.CoroutineScope

class ReducerSafeRunner(
    private val function: suspend () -> Unit,
    private val onError: (Exception) -> Unit
) {

    suspend fun CoroutineScope.invokeSafely() {
        try {
            function()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
