/*
 * State that carries a non-null error and says whether recovery is possible.
 */
package com.melvinia.common.mvi;

import org.jetbrains.annotations.NotNull;

public interface ErrorState {

    @NotNull
    Throwable getError();

    boolean isRecoverable();
}
