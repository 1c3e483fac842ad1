/*
 * Saves an MVI state of type S into an Android Bundle and reads it back, possibly as null.
 */
package com.melvinia.common.mvi;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BundleStateStore<S> {

    @Nullable
    S restoreState(@NotNull Bundle bundle);

    void saveState(@NotNull Bundle bundle, @NotNull S state);
}
