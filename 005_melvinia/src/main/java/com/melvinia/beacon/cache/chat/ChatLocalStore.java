/*
 * Chat state store that holds a draft message and draft name, the sync status, and a listener for
 * the end of a sync. It also answers a per-key synced check and supports clearing.
 */
package com.melvinia.beacon.cache.chat;

import com.melvinia.beacon.sdk.remote.chat.ChatSync;

import org.jetbrains.annotations.NotNull;

public interface ChatLocalStore {
    @NotNull
    String getDraftMessage();

    void setDraftMessage(@NotNull String draft);

    @NotNull
    String getDraftName();

    void setDraftName(@NotNull String draftName);

    @NotNull
    ChatSync.Status getSyncStatus();

    void setSyncStatus(@NotNull ChatSync.Status chatSync);

    void setSyncListener(@NotNull ChatSync.Listener onSyncEnd);

    boolean isSynced(@NotNull String key);

    void clear();
}
