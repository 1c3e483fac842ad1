/*
 * Declares the remote calls made for help articles, configuration, agents, custom fields,
 * conversations, attachments and session data. Every method takes a Continuation last and returns
 * Object, which is the Kotlin suspend-function calling convention. The Continuation's type
 * argument is the value delivered on completion, and the returned Object is either that value or a
 * suspension marker, which is why the return is @Nullable.
 */
package com.melvinia.beacon.internal.data.remote;

import com.melvinia.beacon.agent.Attachment;
import com.melvinia.beacon.agent.FormFieldValues;
import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.core.model.CustomFieldValue;
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi;
import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.domain.model.ConversationApi;
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;
import com.melvinia.beacon.internal.domain.model.CustomField;
import com.melvinia.beacon.internal.domain.model.CustomerStatus;
import com.melvinia.beacon.internal.domain.model.TimelineEvent;
import com.melvinia.beacon.model.BeaconUser;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BeaconService {

    // Articles

    @Nullable
    Object getArticles(@NotNull Continuation<? super List<? extends ArticleApi>> continuation);

    /**
     * query is the search text and page is an int, so callers move through results by changing
     * page while keeping the same query.
     */
    @Nullable
    Object searchArticles(@NotNull String query, int page, @NotNull Continuation<? super ArticleSearchResponseApi> continuation);

    @Nullable
    Object getArticle(@NotNull String id, @NotNull Continuation<? super ArticleDetailsApi> continuation);

    /**
     * It completes with Unit, so callers learn only whether sending succeeded or threw.
     */
    @Nullable
    Object sendArticleFeedback(@NotNull String id, @NotNull ArticleFeedbackBodyApi body, @NotNull Continuation<? super Unit> continuation);

    // Beacon

    @Nullable
    Object getConfig(@NotNull Continuation<? super BeaconConfigApi> continuation);

    @Nullable
    Object getAgents(@NotNull Continuation<? super List<BeaconAgent>> continuation);

    @Nullable
    Object getCustomFields(@NotNull Continuation<? super List<CustomField>> continuation);

    // Conversations

    @Nullable
    Object getUnreadCount(@NotNull Continuation<? super Integer> continuation);

    /**
     * Paged by an int page number, like searchArticles and getConversationThreads.
     */
    @Nullable
    Object getConversations(int page, @NotNull Continuation<? super BeaconConversationsApi> continuation);

    @Nullable
    Object getConversation(@NotNull String id, @NotNull Continuation<? super ConversationApi> continuation);

    @Nullable
    Object getConversationThreads(@NotNull String id, int page, @NotNull Continuation<? super ConversationThreadsApi> continuation);

    /**
     * The reply goes to the conversation named by conversationId, with bodyText as its text, and
     * completes with Unit.
     */
    @Nullable
    Object sendReply(@NotNull String conversationId, @NotNull String bodyText, @NotNull Continuation<? super Unit> continuation);

    /**
     * Tags are sent as a type string plus a list of values in one call, so several values of one
     * type go together.
     */
    @Nullable
    Object addConversationTags(@NotNull String conversationId, @NotNull String type, @NotNull List<String> values, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object createConversation(@NotNull FormFieldValues formValues, @NotNull List<CustomFieldValue> customFieldsValues,
            @NotNull List<? extends TimelineEvent> timelineEvents, @NotNull Map<String, String> tags,
            @NotNull Continuation<? super String> continuation);

    @Nullable
    Object checkStatus(@NotNull String beaconId, @NotNull Continuation<? super Boolean> continuation);

    @Nullable
    Object isChatActive(@NotNull String chatConversationId, @NotNull Continuation<? super Boolean> continuation);

    /**
     * Takes the whole BeaconUser rather than an id, and completes with a CustomerStatus.
     */
    @Nullable
    Object getCustomerStatus(@NotNull BeaconUser user, @NotNull Continuation<? super CustomerStatus> continuation);

    /**
     * The upload completes with a String rather than Unit.
     */
    @Nullable
    Object uploadAttachment(@NotNull Attachment attachment, @NotNull Continuation<? super String> continuation);

    /**
     * The ResponseBody this delivers must be closed by the caller after reading, as OkHttp
     * requires for every response body.
     */
    @Nullable
    Object downloadFile(@NotNull String conversationId, @NotNull String attachmentId, @NotNull Continuation<? super ResponseBody> continuation);

    /**
     * Takes a full url string instead of conversation and attachment ids, and the ResponseBody it
     * returns needs closing in the same way.
     */
    @Nullable
    Object downloadAttachment(@NotNull String url, @NotNull Continuation<? super ResponseBody> continuation);

    /**
     * Completes with a String for the given conversation.
     */
    @Nullable
    Object getSessionToken(@NotNull String conversationId, @NotNull Continuation<? super String> continuation);

    /**
     * Takes no arguments besides the Continuation and completes with a String.
     */
    @Nullable
    Object getDeviceId(@NotNull Continuation<? super String> continuation);
}
