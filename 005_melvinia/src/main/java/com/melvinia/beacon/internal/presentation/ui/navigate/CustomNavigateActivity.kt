/*
 * Acts as a transient routing screen: on first creation it shows a spinner and dispatches
 * GetBeacon to a Koin view model, with the signature and screen selector taken from the launching
 * intent. The view model answers in one of two ways. A NavigateEvent starts the matching screen
 * and finishes this one. An error state replaces the spinner with an error view whose retry action
 * dispatches the load again.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.melvinia.beacon.internal.core.event.BeaconAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.presentation.extensions.views.getStringExtraOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class CustomNavigateActivity : BaseActivity() {

    /**
     * Resolved by the qualifier custom_navigate, so a view model definition must be registered
     * under that name. As an Android ViewModel it outlives configuration changes.
     */
    private val viewModel: LegacyViewModel by viewModel(named("custom_navigate"))

    override val stateStore: LegacyViewModel
        get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_custom_navigate)

        // Skipped when restoring from saved state, so a configuration change does not send a
        // second GetBeacon to the retained view model.
        if (savedInstanceState == null) {
            loadScreen()
        }
    }

    override fun initViews() {
        // Nothing to set up; loading and error views are driven by state
    }

    override fun handleEvent(event: LegacyEvent) {
        // Events other than these four NavigateEvent cases fall through this when and are ignored.
        when (event) {
            is NavigateEvent.OpenArticleEvent -> openArticle(event.articleId)
            is NavigateEvent.OpenChatEvent -> openChat()
            is NavigateEvent.OpenSendMessageEvent -> openSendMessage()
            is NavigateEvent.OpenConversationsEvent -> openConversations()
        }
    }

    override fun renderState(state: ViewState) {
        // Any other state leaves the screen unchanged, so the loading view stays visible until one
        // of these two states or a navigation event arrives.
        when (state) {
            is NavigateState.MisconfigurationState -> showMisconfigurationError()
            is ViewState.ViewStateError -> showViewStateError(state)
        }
    }

    /**
     * Also used as the retry action of the error view, so each retry shows the spinner again and
     * sends a fresh request.
     */
    private fun loadScreen() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).show()

        stateStore.dispatch(BeaconAction.GetBeacon(intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE), getScreenSelector(intent)))
    }

    private fun getScreenSelector(intent: Intent): BeaconScreenSelector {
        // start always sets this extra, so the default selector covers launching intents built
        // some other way.
        return if (hasScreenSelector()) {
            intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }
    }

    private fun hasScreenSelector(): Boolean {
        return intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)
    }

    private fun showMisconfigurationError() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()

        findViewById<BeaconErrorView>(R.id.customNavigateErrorView)
            .setErrorType(BeaconErrorView.ErrorType.MisconfigurationError)
            .show()
    }

    private fun showViewStateError(state: ViewState.ViewStateError) {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()

        findViewById<BeaconErrorView>(R.id.customNavigateErrorView)
            .setErrorType(
                BeaconErrorView.ErrorType.BeaconViewStateError(
                    state.exception,
                    BeaconErrorView.ErrorAction(onAction = { loadScreen() })
                )
            )
            .show()
    }

    private fun launchAndFinish(intent: Intent?) {
        startActivity(intent)
        // The target screen gets no enter animation and this screen fades out. finish then removes
        // the spinner screen, so pressing Back from the target skips it.
        overridePendingTransition(0, R.anim.hs_beacon_fade_out)
        finish()
    }

    private fun openChat() {
        val intent = ChatActivity.createIntent(this)
        launchAndFinish(intent)
    }

    private fun openSendMessage() {
        val intent = SendMessageActivity.createIntent(this)
        launchAndFinish(intent)
    }

    private fun openConversations() {
        val intent = ConversationsActivity.createIntent(this)
        launchAndFinish(intent)
    }

    private fun openArticle(articleId: String) {
        val intent = ArticleActivity.createIntent(this, articleId)
        launchAndFinish(intent)
    }

    companion object {
        /**
         * Private, so callers go through start, which also attaches the signature that loadScreen
         * reads back.
         */
        private fun createIntent(context: Context, selector: BeaconScreenSelector) =
            Intent(context, CustomNavigateActivity::class.java)
                .putExtra(BeaconActivity.BEACON_SCREEN_KEY, selector)

        fun start(context: Context, signature: String, screen: BeaconScreenSelector) {
            val intent = createIntent(context, screen)
                .putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            context.startActivity(intent)
        }
    }
}
