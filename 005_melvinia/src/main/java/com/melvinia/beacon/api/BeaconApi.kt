/*
 * Declares the suspending calls the SDK makes for help articles, conversations, agents, custom
 * fields and the Beacon config. Each carries @Throws(IOException::class), so Java callers see the
 * exception declared and checked. Only getConfig takes a FetchStrategy, which lets the caller
 * choose how the config is fetched, while the paged calls take the page number to load.
 */
package com.melvinia.beacon.api

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import java.io.IOException

/**
 * The repository over the help-desk API (BeaconApi.java is the same interface in its compiled Java
 * form). Network failures surface as IOException.
 */
internal interface BeaconApi {

    @Throws(IOException::class)
    suspend fun getArticleDetails(articleId: String): ArticleDetailsApi

    @Throws(IOException::class)
    suspend fun getArticles(): List<ArticleApi>

    /**
     * Returns one page of results for the query; the caller asks for more pages by number.
     */
    @Throws(IOException::class)
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi

    @Throws(IOException::class)
    suspend fun submitArticleFeedback(articleId: String, body: ArticleFeedbackBodyApi)

    @Throws(IOException::class)
    suspend fun getUnreadCount(): Int

    /**
     * Conversations are listed a page at a time, and a conversation's threads are paged the same
     * way through getConversationThreads.
     */
    @Throws(IOException::class)
    suspend fun getConversations(page: Int): BeaconConversationsApi

    @Throws(IOException::class)
    suspend fun getConversation(conversationId: String): ConversationApi

    @Throws(IOException::class)
    suspend fun getConfig(fetchStrategy: FetchStrategy): BeaconConfigApi

    @Throws(IOException::class)
    suspend fun getAgents(): List<BeaconAgent>

    @Throws(IOException::class)
    suspend fun getCustomFields(): List<BeaconCustomField>

    @Throws(IOException::class)
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi

    /**
     * Returns nothing on success, so a failure is seen only as the thrown IOException.
     */
    @Throws(IOException::class)
    suspend fun postMessage(conversationId: String, message: String)
}
