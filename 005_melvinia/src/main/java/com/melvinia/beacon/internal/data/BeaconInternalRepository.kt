/*
 * Implements InternalRepository mostly by passing each call straight to the API client. A fetched
 * config is saved to the datastore only when it is not equal to invalidBeacon(). A conversation is
 * fetched first and then given its threads from a second request. Custom fields are requested only
 * when the datastore has them enabled. Exceptions from the client reach the caller unchanged.
 */
package com.melvinia.beacon.internal.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconCustomField

class BeaconInternalRepository(
    private val apiClient: BeaconApiClient,
    private val datastore: BeaconDatastore
) : InternalRepository {
    override suspend fun getArticleById(articleId: String) = apiClient.getArticleById(articleId)
    override suspend fun getSuggestions() = apiClient.getSuggestions()
    override suspend fun searchForArticles(query: String, page: Int) =
        apiClient.searchForArticles(query, page)

    override suspend fun getBeaconConfig(): BeaconConfig {
        val beacon = apiClient.getBeaconConfig()

        // Only store a config that is valid
        if (beacon != invalidBeacon()) {
            datastore.setBeaconConfig(beacon)
        }

        return beacon
    }

    override suspend fun getConversationsCount() =
        apiClient.getConversationsCount()

    override suspend fun getConversations() =
        apiClient.getConversations()

    override suspend fun getConversationById(id: String): BeaconConversation {
        return apiClient.getConversation(id)
            .run { copy(threads = apiClient.getConversationThreads(id)) }
    }

    override suspend fun getAvatars() = apiClient.getAgents()

    override suspend fun getCustomFields() =
        if (datastore.customFieldsEnabled) apiClient.getCustomFields()
        else emptyList()
}
