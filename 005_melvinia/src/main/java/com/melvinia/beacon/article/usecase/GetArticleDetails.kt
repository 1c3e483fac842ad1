/*
 * Fetches one article's details through BeaconApi, records an ArticleViewed timeline event on
 * success, and returns a sealed result instead of throwing. Exceptions from either call are
 * caught: an HTTP 404 becomes NotFound and anything else becomes Error.
 */
package com.melvinia.beacon.article.usecase

import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.activity.cache.TimelineEventCache
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.extensions.is404
import retrofit2.HttpException

internal class GetArticleDetails(
    private val repository: BeaconApi,
    private val tracker: TimelineEventCache
) {

    sealed class ArticleDetailsResult {
        data class Success(val articleDetailsApi: ArticleDetailsApi) : ArticleDetailsResult()
        object NotFound : ArticleDetailsResult()
        object Error : ArticleDetailsResult()
    }

    suspend fun getArticleDetails(articleId: String): ArticleDetailsResult {
        return try {
            val article = repository.getArticleDetails(articleId)
            // The event is added only after the fetch returns, so a failed lookup never records a
            // view; if add itself throws, the loaded article is still reported as Error.
            tracker.add(
                TimelineEvent.ArticleViewed(title = article.name, url = article.url)
            )
            ArticleDetailsResult.Success(article)
        } catch (exception: Exception) {
            mapToResult(exception)
        }
    }

    private fun mapToResult(exception: Exception): ArticleDetailsResult =
        if (exception is HttpException && exception.is404) {
            ArticleDetailsResult.NotFound
        } else {
            ArticleDetailsResult.Error
        }
}
