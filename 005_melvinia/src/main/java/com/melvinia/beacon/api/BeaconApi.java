/*
 * Remote API contract for help articles, conversations, agents, custom fields and Beacon
 * configuration. It uses the Kotlin suspend-function calling convention: each method takes a
 * Continuation typed with its result and returns Object, which is either the result itself or a
 * suspension marker, with the value resumed into the Continuation later. Methods typed with Unit
 * deliver no value, only completion or failure, and each method declares IOException. Paged calls
 * take an int page alongside their identifiers, and getConfig takes a FetchStrategy.
 */
package com.melvinia.beacon.api;

import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi;
import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.domain.model.ConversationApi;
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;
import com.melvinia.beacon.internal.domain.model.CustomField;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BeaconApi {

    @Nullable
    Object getArticleDetails(@NotNull String articleId, @NotNull Continuation<? super ArticleDetailsApi> $completion) throws IOException;

    @Nullable
    Object getArticles(@NotNull Continuation<? super List<? extends ArticleApi>> $completion) throws IOException;

    /**
     * Results for the query come back one page at a time, wrapped in an ArticleSearchResponseApi
     * for the requested page number.
     */
    @Nullable
    Object searchArticles(@NotNull String query, int page, @NotNull Continuation<? super ArticleSearchResponseApi> $completion) throws IOException;

    @Nullable
    Object submitArticleFeedback(@NotNull String articleId, @NotNull ArticleFeedbackBodyApi body, @NotNull Continuation<? super Unit> $completion) throws IOException;
    
    @Nullable
    Object getUnreadCount(@NotNull Continuation<? super Integer> $completion) throws IOException;

    @Nullable
    Object getConversations(int page, @NotNull Continuation<? super BeaconConversationsApi> $completion) throws IOException;

    @Nullable
    Object getConversation(@NotNull String conversationId, @NotNull Continuation<? super ConversationApi> $completion) throws IOException;
    
    @Nullable
    Object getConfig(@NotNull FetchStrategy fetchStrategy, @NotNull Continuation<? super BeaconConfigApi> $completion) throws IOException;

    @Nullable
    Object getAgents(@NotNull Continuation<? super List<BeaconAgent>> $completion) throws IOException;

    @Nullable
    Object getCustomFields(@NotNull Continuation<? super List<CustomField>> $completion) throws IOException;

    @Nullable
    Object getConversationThreads(@NotNull String conversationId, int page, @NotNull Continuation<? super ConversationThreadsApi> $completion) throws IOException;

    /**
     * Sends the text to the given conversation and reports only completion through the Unit
     * continuation.
     */
    @Nullable
    Object postMessage(@NotNull String conversationId, @NotNull String message, @NotNull Continuation<? super Unit> $completion) throws IOException;
}
