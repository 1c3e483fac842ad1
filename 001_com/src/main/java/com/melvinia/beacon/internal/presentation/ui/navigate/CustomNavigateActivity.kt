/*
 * Acts as a short-lived trampoline screen: it reads a signature and a screen selector from its
 * launch intent, sends them to its view model as a navigate request, and then either opens the
 * matching chat, send-message, conversations or article screen and finishes itself, or shows an
 * error view. The companion start builds the intent that carries both extras. The request is sent
 * only on first creation, and the error view's retry action sends it again from the same intent.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.core.presentation.contract.HomeContract
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.view.getStringExtraOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_custom_navigate.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Destination of a `navigate` call. It starts the Activity
 * that matches the selected screen.
 */
internal class CustomNavigateActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily through Koin under the custom_navigate qualifier.
     */
    override val viewModel: LegacyViewModel by viewModel(named("custom_navigate"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_custom_navigate)

        // A non-null bundle means the activity is being recreated, for example after rotation;
        // skipping the load then keeps the navigate request from being sent a second time.
        if (savedInstanceState == null) {
            loadScreen()
        }
    }

    override fun initViews() {
        // no op
    }

    private fun loadScreen() {
        // The loading view stays up until an error hides it or a launch finishes this activity.
        customNavigateLoadingView.show()
        val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        val screen = extractScreenSelector(intent)

        viewModel.dispatch(HomeContract.Navigate(signature, screen))
    }

    private fun extractScreenSelector(intent: Intent): BeaconScreenSelector {
        // An absent extra falls back to the default selector; start always writes one, so the cast
        // expects a BeaconScreenSelector.
        return if (hasScreenSelector()) {
            intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }
    }

    private fun hasScreenSelector(): Boolean = intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

    /**
     * Events other than these four NavigateAction cases fall through and are ignored.
     */
    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is NavigateAction.OpenChat -> openChat()
            is NavigateAction.Article -> openArticle(event.articleId)
            is NavigateAction.OpenSendMessage -> openSendMessage()
            is NavigateAction.OpenConversations -> openConversations()
        }
    }

    /**
     * Only the two error states change the UI; any other state leaves the loading view showing.
     */
    override fun render(state: ViewState) {
        when (state) {
            is ViewState.Misconfigured -> showMisconfigurationError()
            is ViewState.ErrorState -> showError(state)
        }
    }

    private fun showMisconfigurationError() {
        customNavigateLoadingView.hide()
        customNavigateErrorView.setErrorType(BeaconErrorView.ErrorType.MisconfigurationError).show()
    }

    private fun showError(state: ViewState.ErrorState) {
        customNavigateLoadingView.hide()
        // Retry re-runs loadScreen, which shows the loading view again and re-sends the request
        // with the same intent extras.
        customNavigateErrorView.setErrorType(
            BeaconErrorView.ErrorType.BeaconViewStateError(
                state.exception,
                BeaconErrorView.ErrorAction { loadScreen() }
            )
        ).show()
    }

    private fun openChat() {
        ChatActivity.createIntent(this).launchAndFinish()
    }

    private fun openSendMessage() {
        SendMessageActivity.createIntent(this).launchAndFinish()
    }

    private fun openConversations() {
        ConversationsActivity.createIntent(this).launchAndFinish()
    }

    private fun openArticle(articleId: String) {
        ArticleActivity.createIntent(this, articleId).launchAndFinish()
    }

    /**
     * Finishing right after starting the target removes this screen from the back stack; the
     * transition override gives the new screen no enter animation and fades this one out.
     */
    private fun Intent.launchAndFinish() {
        startActivity(this)
        overridePendingTransition(0, R.anim.hs_beacon_fade_out)
        finish()
    }

    companion object {
        /**
         * The signature is added on top of the selector extra that createIntent writes.
         */
        fun start(context: Context, signature: String, screen: BeaconScreenSelector) {
            val intent = createIntent(context, screen).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            }
            context.startActivity(intent)
        }

        private fun createIntent(context: Context, selector: BeaconScreenSelector): Intent {
            return Intent(context, CustomNavigateActivity::class.java).apply {
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, selector)
            }
        }
    }
}
