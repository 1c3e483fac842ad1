/*
 * Adapts a lambda to Runnable, discarding the lambda's return value.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

internal class FunctionRunnable(private val function: () -> Any) : Runnable {
    override fun run() {
        function.invoke()
    }
}
