/*
 * Builds the home screen state from the remote config. loadHomeData saves the signature, loads the
 * config and rethrows a failure, runs customer identification, and fetches agents only when
 * messaging is enabled. It then picks one of three AskState shapes, or throws when neither
 * messaging nor docs is on. The section loaders write datastore.hasPreviousConversations before
 * canShowPreviousConversations reads it, so that order must be kept.
 */
package com.melvinia.beacon.config.fetch

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.article.usecase.GetSuggestedArticles
import com.melvinia.beacon.chat.init.ChatHistoryChecker
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.state.AskState
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.home.HomeUnavailableException
import com.melvinia.beacon.model.FocusMode
import java.io.IOException

internal class HomeDataUseCase(
  private val datastore: BeaconDatastore,
  private val repository: BeaconApi,
  private val identifyCustomerUseCase: IdentifyCustomerUseCase,
  private val chatAgentAvailabilityUseCase: ChatHistoryChecker,
  private val getArticleSuggestionsUseCase: GetSuggestedArticles,
  private val getConfigUseCase: ConfigLoader
) {
  /**
   * True only when previous messages are enabled and the flag that the section loaders have just
   * refreshed is also true.
   */
  private fun canShowPreviousConversations(): Boolean {
    return datastore.enablePreviousMessages && datastore.hasPreviousConversations
  }

  private fun mapArticles(articles: List<ArticleApi>): List<ArticleUI> {
    return articles.map { ArticleUI.fromApi(it) }
  }

  /**
   * Loads the data for the home screen depending on the config.
   */
  @Throws(IOException::class, HomeUnavailableException::class)
  suspend fun loadHomeData(signature: String): AskState {
    datastore.signature = signature

    // A Failure result is rethrown as its own exception, so none of the requests below are made.
    val homeLimitConfig = when (val result = getConfigUseCase.loadConfig()) {
      is ConfigLoader.Result.Success -> result.beaconConfig
      is ConfigLoader.Result.Failure -> throw result.exception
    }

    // The returned Boolean is ignored, so the home state is built whether or not identification
    // succeeds.
    identifyCustomerUseCase.identifyCustomer()

    // With messaging off, no agent request is made and every state gets an empty list.
    val agentList = if (!homeLimitConfig.messagingEnabled) {
      emptyList()
    } else {
      repository.getAgents()
    }

    // Branch order matters: both enabled gives AskAnswers, messaging alone gives AskOnly, docs
    // alone gives AnswersOnly, and neither throws.
    return when {
      homeLimitConfig.messagingEnabled && homeLimitConfig.docsEnabled ->
        loadDocsSection(
          docsFocusMode = homeLimitConfig.display.focusMode,
          chatEnabled = homeLimitConfig.messaging.chatEnabled,
          agents = agentList
        )
      homeLimitConfig.messagingEnabled ->
        loadChatSection(
          chatEnabled = homeLimitConfig.messaging.chatEnabled,
          agents = agentList
        )
      homeLimitConfig.docsEnabled -> loadArticles()
      else -> throw HomeUnavailableException()
    }
  }

  /**
   * When chat is enabled, the result is whatever hasChatMessages reports.
   */
  internal suspend fun loadChatAvailability(chatEnabled: Boolean): Boolean {
    return if (!chatEnabled) {
      // no need to check agent availability if chat is disabled
      false
    } else {
      chatAgentAvailabilityUseCase.hasChatMessages()
    }
  }

  internal suspend fun loadChatSection(
    chatEnabled: Boolean,
    agents: List<BeaconAgent>
  ): AskState {
    // This must be assigned before canShowPreviousConversations runs below, or that check would
    // read a stale flag.
    datastore.hasPreviousConversations = fetchHasPreviousConversations()
    return AskState.AskOnly(
      showPreviousMessages = canShowPreviousConversations(),
      chatAgentsAvailable = loadChatAvailability(chatEnabled),
      chatEnabled = chatEnabled,
      agents = agents,
    )
  }

  internal suspend fun loadArticles(): AskState.AnswersOnly {
    val suggestedArticles = getArticleSuggestionsUseCase.getSuggestedArticles()
    return AskState.AnswersOnly(mapArticles(suggestedArticles))
  }

  internal suspend fun loadDocsSection(
    docsFocusMode: FocusMode,
    chatEnabled: Boolean,
    agents: List<BeaconAgent>,
  ): AskState.AskAnswers {
    // These suspend calls run one after another: chat availability first, then previous
    // conversations, then articles.
    val showChatAgentsAvailability = loadChatAvailability(chatEnabled)

    datastore.hasPreviousConversations = fetchHasPreviousConversations()
    val suggestedArticles =
      getArticleSuggestionsUseCase.getSuggestedArticles()
    return AskState.AskAnswers(
      suggestions = mapArticles(suggestedArticles),
      agents = agents,
      showPreviousMessages = canShowPreviousConversations(),
      chatAgentsAvailable = showChatAgentsAvailability,
      focusMode = docsFocusMode
    )
  }

  /**
   * Users without an email never trigger the unread request. For example, an unread count of 0
   * gives false and 3 gives true.
   */
  internal suspend fun fetchHasPreviousConversations(): Boolean {
    return if (datastore.userHasEmail()) {
      repository.getUnreadCount() > 0
    } else {
      false
    }
  }
}
