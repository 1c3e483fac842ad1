package com.melvinia.common.mvi

import app.event.DispatcherProvider

/**
 * Coroutine settings of [MviReducer]: the dispatchers to run actions on and an optional handler
 * for uncaught exceptions.
 */
data class MviCoroutineConfig(
  val dispatcherProvider: DispatcherProvider,
  val coroutineExceptionHandler: ExceptionHandler? = null
)
