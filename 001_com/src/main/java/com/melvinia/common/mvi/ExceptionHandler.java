/*
 * Contract for reporting a failure together with a tag and its coroutine context.
 */
package com.melvinia.common.mvi;

import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.NotNull;

public interface ExceptionHandler {
    void handleError(@NotNull String tag, @NotNull CoroutineContext context, @NotNull Throwable error);
}
