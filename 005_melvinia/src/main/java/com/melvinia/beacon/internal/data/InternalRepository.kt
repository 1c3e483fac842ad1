/*
 * Declares the suspend operations for articles, search, conversations, config, agents and custom
 * fields that the beacon code reads through. Each one is marked @Throws(IOException::class), so
 * Java callers see the checked exception that a failed request can raise.
 */
package com.melvinia.beacon.internal.data

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconCustomField
import java.io.IOException

interface InternalRepository {
    @Throws(IOException::class)
    suspend fun getArticleById(articleId: String): BeaconArticle

    @Throws(IOException::class)
    suspend fun getSuggestions(): List<BeaconArticleSuggestion>

    @Throws(IOException::class)
    suspend fun searchForArticles(query: String, page: Int): BeaconArticleSearchApi

    /**
     * The nullable return lets an implementation report that there is no count, instead of giving
     * a number.
     */
    @Throws(IOException::class)
    suspend fun getConversationsCount(): Int?

    @Throws(IOException::class)
    suspend fun getConversations(): List<BeaconConversationPreview>

    @Throws(IOException::class)
    suspend fun getConversationById(id: String): BeaconConversation

    @Throws(IOException::class)
    suspend fun getBeaconConfig(): BeaconConfig

    @Throws(IOException::class)
    suspend fun getAvatars(): List<BeaconAgent>

    @Throws(IOException::class)
    suspend fun getCustomFields(): List<BeaconCustomField>
}
