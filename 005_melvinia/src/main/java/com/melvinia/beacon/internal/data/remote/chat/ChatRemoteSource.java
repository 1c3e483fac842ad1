/*
 * Declares the chat backend calls the data layer relies on: starting and fetching chats, posting
 * messages and attachments, and reading events, agents, the user and server time, plus rating a
 * chat. Every method except getChannels is a Kotlin suspend function seen from Java. It takes a
 * Continuation and returns either its result or the coroutine suspension marker, so it must be
 * called from coroutine code. Each method declares ApiException.
 */
package com.melvinia.beacon.internal.data.remote.chat;

import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.TimelineEvent;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChatRemoteSource {

    @Nullable
    public abstract Object addAttachment(@NotNull String chatId, @NotNull ChatAttachmentApi attachment, @NotNull Continuation<? super ChatEventApi> continuation) throws ApiException;

    @Nullable
    public abstract Object addMessage(@NotNull String chatId, @NotNull String message, @NotNull String messageType, @NotNull List<ChatAttachmentApi> chatAttachments, @NotNull Continuation<? super ChatEnvelopeApi> continuation) throws ApiException;

    @Nullable
    public abstract Object fetchCurrentChat(@NotNull Continuation<? super ChatEnvelopeApi> continuation) throws ApiException;

    @Nullable
    public abstract Object fetchEnvelope(@NotNull String chatId, @NotNull Continuation<? super ChatEnvelopeApi> continuation) throws ApiException;

    @Nullable
    public abstract Object fetchEvent(@NotNull String eventId, @NotNull Continuation<? super ChatEventApi> continuation) throws ApiException;

    @Nullable
    public abstract Object getAgents2(@NotNull Continuation<? super List<BeaconAgent>> continuation) throws ApiException;

    /**
     * Unlike the other methods, this one returns its map directly instead of through a
     * Continuation.
     */
    @NotNull
    public abstract Map<String, RealtimeChannelApi> getChannels(@NotNull String chatId, @NotNull String accessToken) throws ApiException;

    @Nullable
    public abstract Object getEvents(@NotNull Continuation<? super List<ChatEventApi>> continuation) throws ApiException;

    @Nullable
    public abstract Object getTimestamp(@NotNull Continuation<? super Long> continuation) throws ApiException;

    @Nullable
    public abstract Object getUser(@NotNull Continuation<? super UserApi> continuation) throws ApiException;

    @Nullable
    public abstract Object rateChat(int rating, @Nullable String comment, @NotNull Continuation<? super Unit> continuation) throws ApiException;

    /**
     * Email and attributes may be null, while message, messageType and the attachment list are
     * required.
     */
    @Nullable
    public abstract Object startChat(@NotNull String message, @NotNull String messageType, @NotNull List<? extends TimelineEvent> attachments, @Nullable String email, @Nullable Map<String, String> attributes, @NotNull Continuation<? super ChatEnvelopeApi> continuation) throws ApiException;

    /**
     * Supplies the default for addMessage's chatAttachments argument when a Kotlin caller omits
     * it.
     */
    public static final class ChatRemoteDefaults {

        /**
         * Each bit of mask marks one omitted argument, and bit value 8 stands for chatAttachments.
         * A mask of 8 swaps the passed list for an empty one, while a mask of 0 forwards it
         * unchanged.
         */
        public static Object addMessage(ChatRemoteSource source, String chatId, String message, String messageType, List chatAttachments, Continuation continuation, int mask, Object superCall) throws ApiException {
            if (superCall == null) {
                if ((mask & 8) != 0) {
                    chatAttachments = CollectionsKt.emptyList();
                }

                return source.addMessage(chatId, message, messageType, chatAttachments, continuation);
            } else {
                // A non-null superCall always fails, because defaults are resolved only against
                // the given source.
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addMessage");
            }
        }
    }
}
