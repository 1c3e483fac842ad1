package com.melvinia.common.mvi

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineExceptionHandler for coroutines launched by MviReducer. Forwards every exception to the
 * configured handler together with the reducer's class name.
 */
internal class MviReducerExceptionHandler(
  key: CoroutineContext.Key<*>,
  private val handler: ExceptionHandler,
  private val reducer: MviReducer<*, *, *>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

  /**
   * The reducer's simple class name is passed along so every failure can be traced to the reducer
   * that launched it.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    handler.handleError(reducer.javaClass.simpleName, context, exception)
  }
}
