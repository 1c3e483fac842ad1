/*
 * Implements the Beacon API by forwarding most calls straight to the remote service, while keeping
 * the config and the agent list in the datastore. Freshness is tracked with two in-memory
 * timestamps, so each new instance treats both as stale until it has fetched once itself. Config
 * reads always return the datastore's config with overrides. A valid config also pushes its color
 * into the shared page state and its labels into the string resolver.
 */
package com.melvinia.beacon.enummap

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.api.FetchStrategy
import org.threeten.bp.LocalDateTime

internal class BeaconRepositoryImpl(
  private val apiClient: BeaconService,
  private val datastore: BeaconDatastore,
  private val beaconColors: PageState,
  private val stringResolver: BeaconStrings,
  private val deviceTime: DeviceTime
) : BeaconApi {

  /**
   * Refreshes when the stored config is invalid, when this instance has never fetched it, or when
   * its last fetch is older than 60 seconds.
   */
  private fun shouldRefreshConfig(): Boolean {
    return !datastore.configWithOverrides.isValid || lastConfigFetch.isStale(CONFIG_LIFETIME_IN_SECONDS)
  }

  /**
   * Set only after a successful fetch, by storeConfig and getAgents; null means this instance has
   * not fetched yet.
   */
  private var lastConfigFetch: LocalDateTime? = null
  private var lastAgentsFetch: LocalDateTime? = null

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getArticles(): List<ArticleApi> = apiClient.getArticles()

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getArticleDetails(articleId: String): ArticleDetailsApi = apiClient.getArticle(articleId)

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun searchArticles(
    query: String,
    page: Int
  ): ArticleSearchResponseApi = apiClient.searchArticles(query, page)

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getConfig(fetchStrategy: FetchStrategy): BeaconConfigApi {
    // CACHE never goes to the network, DEFAULT fetches only when shouldRefreshConfig allows it,
    // and REMOTE_ONLY always fetches. In every case the returned value is read back from the
    // datastore.
    when (fetchStrategy) {
      FetchStrategy.CACHE -> { /* no op here */ }
      FetchStrategy.DEFAULT -> {
        if (shouldRefreshConfig()) {
          storeConfig(apiClient.getConfig())
        }
      }
      FetchStrategy.REMOTE_ONLY -> {
        storeConfig(apiClient.getConfig())
      }
    }
    // The theme is applied on every call, cache hits included, so colors and labels follow
    // whatever config is stored.
    return datastore.configWithOverrides.also {
      applyConfigTheme(it)
    }
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getConversations(page: Int): BeaconConversationsApi = apiClient.getConversations(page)

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getUnreadCount(): Int = apiClient.getUnreadCount()

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getConversation(conversationId: String): ConversationApi = apiClient.getConversation(conversationId)

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getConversationThreads(
    conversationId: String,
    page: Int
  ): ConversationThreadsApi = apiClient.getConversationThreads(conversationId, page)

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun postMessage(
    conversationId: String,
    message: String
  ) {
    apiClient.sendReply(conversationId, message)
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun submitArticleFeedback(
    articleId: String,
    body: ArticleFeedbackBodyApi
  ) {
    apiClient.sendArticleFeedback(articleId, body)
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getAgents(): List<BeaconAgent> {
    // Agents are fetched again when none are stored or the last fetch is older than 180 seconds.
    // The timestamp is set only after the request returns, so a request that throws leaves it
    // unchanged.
    if(datastore.agents.isEmpty() || lastAgentsFetch.isStale(AGENTS_LIFETIME_IN_SECONDS)){
      datastore.agents = apiClient.getAgents()
      lastAgentsFetch = deviceTime.getNow()
    }
    return datastore.agents
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  override suspend fun getCustomFields(): List<BeaconCustomField> {
    // No request is made while the contact form has custom fields disabled; otherwise the fields
    // are fetched again on every call, with no caching.
    return if (!datastore.contactFormOptions.customFieldsEnabled) {
      emptyList()
    } else {
      apiClient.getCustomFields()
    }
  }

  private fun storeConfig(api: BeaconConfigApi) {
    datastore.setRawConfig(api)
    this.lastConfigFetch = deviceTime.getNow()
  }

  private fun applyConfigTheme(api: BeaconConfigApi) {
    if (api.isValid) {
      beaconColors.setPage(api.display.color.parseColor())
      stringResolver.setLabels(api.labels)
    }
  }

  /**
   * Null counts as stale. With a 60-second lifetime and a fetch at 12:00:00, a call at 12:01:00 is
   * still fresh because 12:00:00 is not after itself, while a call at 12:01:01 is stale.
   */
  private fun LocalDateTime?.isStale(howMuchInSeconds: Long): Boolean {
    return this == null || deviceTime.getNow().minusSeconds(howMuchInSeconds).isAfter(this)
  }

  companion object {
    private const val CONFIG_LIFETIME_IN_SECONDS = 60L
    private const val AGENTS_LIFETIME_IN_SECONDS = 180L
  }
}
