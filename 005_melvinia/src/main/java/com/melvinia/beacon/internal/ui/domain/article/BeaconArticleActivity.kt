/*
 * Shows help articles as a stack of cards, driving everything through a state view model. The
 * activity dispatches LoadArticle, LoadLinkedArticles and ResetAction, and renders each non-null
 * ViewState the model emits. On a fresh start it reads the article id from the launching intent
 * and loads it. When savedInstanceState is present it skips that load and only observes. Loaded
 * lists feed the adapter behind the card stack, while errors either finish with result 2002 or
 * show a snackbar, and the adapter's callbacks route link clicks and load requests back into the
 * view model.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.melvinia.beacon.shared.common.di.ViewModelKey
import com.melvinia.beacon.shared.common.store.StateViewModel
import com.melvinia.beacon.shared.common.store.ViewState
import com.melvinia.beacon.shared.presentation.article.action.LoadArticle
import com.melvinia.beacon.shared.presentation.article.action.LoadLinkedArticles
import com.melvinia.beacon.shared.presentation.article.action.ResetAction
import com.melvinia.beacon.shared.presentation.article.state.ArticleUnavailableState
import com.melvinia.beacon.shared.presentation.article.state.ArticlesLoadedState
import com.melvinia.beacon.shared.presentation.article.state.ErrorState
import com.melvinia.beacon.shared.presentation.article.state.ExternalLinkState
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.ExternalLinkHandler
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isMoreThanOne
import com.melvinia.beacon.internal.ui.extensions.isZero
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

    private val viewModel: StateViewModel by lazy {
        getViewModel<StateViewModel>(named(ViewModelKey.ARTICLE.name))
    }

    private val externalLinkHandler: ExternalLinkHandler by lazy {
        get<ExternalLinkHandler>()
    }
    private lateinit var articleAdapter: ArticleAdapter

    private val articleStack by lazy {
        findViewById<CardStackView>(R.id.article_card_stack_view)
    }

    private val loading by lazy {
        findViewById<BeaconLoadingView>(R.id.article_loading_view)
    }

    private fun openLink(url: String) {
        // The clicked url and the ids held by the adapter's interactor travel together in one
        // LoadLinkedArticles action.
        val linkedArticleIds = articleAdapter.interactor.linkedArticleIds
        viewModel.dispatch(LoadLinkedArticles(url, linkedArticleIds))
    }

    private fun setupArticleStackView() {
        // Assigns the lateinit adapter that openLink, renderArticles, showError and the callbacks
        // below all read, so it must be set before any of them run.
        articleAdapter = ArticleAdapter(
            this,
            onArticleResolved = { position: Int ->
                viewModel.dispatch(ResetAction)
                articleAdapter.select(position)

                if (articleAdapter.isEmpty) {
                    // If select leaves the adapter empty there is no card to show, so the screen
                    // closes with no transition.
                    finishWithoutAnimation()
                }
            },
            onLinkClicked = { url: String ->
                openLink(url)
            },
            onLoadArticleRequested = { id: String ->
                loadArticle(id)
            },
            stringResolver = stringResolver,
            imageLoader = imageLoader
        )

        articleStack.adapter = articleAdapter
    }

    private fun showLoading() {
        loading.show()
    }

    private fun renderArticles(articles: List<BeaconArticle>) {
        // The queue is filled only on the first load of a multi-article list; later results push
        // just their last article onto the existing stack.
        if (articleAdapter.count.isZero() && articles.size.isMoreThanOne()) {
            addArticles(articles)
        }
        loading.hide()
        articleStack.show()
        // The last article becomes the visible card, so with [A, B, C] on an empty adapter, B and
        // A are queued and C is shown.
        articleAdapter.pushArticle(articles.last())
    }

    // Queues every article except the last one, in reverse order
    private fun addArticles(articles: List<BeaconArticle>) {
        // For [A, B, C], subList(0, 2) gives [A, B], reversed to [B, A]; a single-article list
        // gives an empty subList.
        val queued = articles.subList(0, articles.lastIndex).reversed()
        articleAdapter.addAll(queued)
    }

    private fun showError() {
        loading.hide()
        if (articleAdapter.isEmpty) {
            // With no card left to show, the screen finishes with result 2002; otherwise the user
            // keeps the current stack and sees a snackbar.
            finishWithResult(2002)
        } else {
            articleStack.snack(stringResolver.articleLoadError)
        }
    }

    private fun showArticleUnavailable() {
        loading.hide()
        // The snackbar is anchored to the window's content view rather than the card stack.
        val rootView: ViewGroup = window.decorView.findViewById<ViewGroup>(
            android.R.id.content
        )
        rootView.snack(stringResolver.articleUnavailable)
        // The message stays on screen for 2000 ms before the activity finishes with the same 2002
        // result as the empty-stack error.
        Handler().postDelayed({ finishWithResult(2002) }, 2000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        // States are observed with this activity as lifecycle owner, and null values are ignored.
        viewModel.state.observe(this, Observer { state ->
            if (state != null) {
                render(state)
            }
        })
        setupArticleStackView()
        // The initial load runs only on a fresh creation, using the id put in the intent by one of
        // the companion factories.
        if (savedInstanceState == null) {
            val articleId = intent.getStringExtra(EXTRA_ARTICLE_ID)
            loadArticle(articleId)
        }
    }

    override fun onViewReady() {}

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        // The quit menu is inflated before the base class adds its own items and decides the
        // return value.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                close()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun loadArticle(articleId: String) {
        viewModel.dispatch(LoadArticle(articleId))
    }

    fun finishWithoutAnimation() {
        finish()
        // Passing 0 for both animations right after finish suppresses the exit transition.
        overridePendingTransition(0, 0)
    }

    fun render(state: ViewState) {
        // The when has no else branch, so any other ViewState is ignored.
        when (state) {
            is ViewState.Loading -> showLoading()
            is ArticlesLoadedState -> renderArticles(state.articles)
            is ExternalLinkState -> externalLinkHandler.open(state.url)
            is ErrorState -> showError()
            is ArticleUnavailableState -> showArticleUnavailable()
        }
    }

    companion object {
        /**
         * The same key is written by both factories and read in onCreate.
         */
        private val EXTRA_ARTICLE_ID = "com.melvinia.beacon.ARTICLE_ID"

        /**
         * Both overloads differ only in the article type and store article.id under
         * EXTRA_ARTICLE_ID.
         */
        fun Intent(context: Context, article: BeaconArticleSearch): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(EXTRA_ARTICLE_ID, article.id)
            return intent
        }

        fun Intent(context: Context, article: BeaconSuggestionArticle): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(EXTRA_ARTICLE_ID, article.id)
            return intent
        }
    }
}
