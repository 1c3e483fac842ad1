/*
 * Single-method contract that exposes a non-null String key.
 */
package com.melvinia.beacon.cache.chat;

import org.jetbrains.annotations.NotNull;

public interface Keyed {
    @NotNull
    public String getKey();
}
