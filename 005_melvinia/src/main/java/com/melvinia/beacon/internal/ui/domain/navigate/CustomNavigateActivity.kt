/*
 * Routes the user from a launch intent to one Beacon screen. start() builds the intent with a
 * screen selector and a signature, and onCreate dispatches a Load action with both to the view
 * model. Each resulting navigation state starts one destination activity and then calls
 * finishScreen. A misconfigured state or an error state keeps this screen open and shows the error
 * view instead, and the error view's retry runs the same load again.
 */
package com.melvinia.beacon.internal.ui.domain.navigate

import sdk.internal.presentation.mvi.base.model.NavigateViewModel
import sdk.internal.presentation.mvi.base.model.ViewEvent
import sdk.internal.presentation.mvi.base.model.ViewState
import sdk.internal.presentation.mvi.navigate.model.NavigateAction
import sdk.internal.presentation.mvi.navigate.model.NavigationState
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class CustomNavigateActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily from Koin under the "custom_navigate" qualifier, so the lookup happens on
     * first access rather than at construction.
     */
    override val viewModel: NavigateViewModel by lazy {
        getViewModel<NavigateViewModel>(named("custom_navigate"))
    }

    /**
     * Shows the loading view and hides the toolbar before dispatching. The error retry calls this
     * again, and each call reads the signature and selector afresh from the same intent.
     */
    private fun loadNavigation() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).show()
        getToolbar()?.hide()

        val secretKey = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        viewModel.dispatch(NavigateAction.Load(secretKey, getScreenSelector(intent)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_custom_navigate)

        setupToolbar()

        // Load is dispatched only on a fresh creation. When the activity is recreated from saved
        // state, no second Load is sent and the screen waits for whatever state the view model
        // delivers next.
        if (savedInstanceState == null) {
            loadNavigation()
        }
    }

    /**
     * Falls back to the default selector when the extra is absent. When it is present, the cast
     * expects the serializable object that createIntent stored.
     */
    private fun getScreenSelector(intent: Intent): BeaconScreenSelector {
        return if (hasScreenSelector())
            intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
        else
            BeaconScreenSelector.default()
    }

    private fun hasScreenSelector() =
        intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

    override fun onReady() = Unit

    /**
     * Every event is ignored. The activity reacts only to state changes.
     */
    override fun onEvent(event: ViewEvent) = when (event) {
        else -> Unit
    }

    /**
     * Each Open state launches exactly one destination. OpenArticle is the only one that carries
     * data, its article id. Any state not listed here does nothing.
     */
    override fun onStateChanged(state: ViewState) = when (state) {
        is NavigationState.OpenHome -> openHome()
        is NavigationState.OpenConversations -> openConversations()
        is NavigationState.OpenSendMessage -> openSendMessage()
        is NavigationState.Misconfigured -> showMisconfigured()
        is NavigationState.OpenChat -> openChat()
        is NavigationState.OpenArticle -> openArticle(state.id)
        is ViewState.ErrorState -> showError(state)
        else -> Unit
    }

    private fun showMisconfigured() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showMisconfiguredError()

        // The toolbar was hidden in loadNavigation, so it is shown again here so the misconfigured
        // title is visible.
        title = strings.misconfiguredTitle

        getToolbar()?.show()
    }

    private fun showError(state: ViewState.ErrorState) {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()
        // The retry callback reruns loadNavigation, which shows the loading view and dispatches
        // Load with the same intent extras.
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showError(state) {
            loadNavigation()
        }
    }

    private fun openChat() {
        ChatActivity.start(this)
        // The destination is started before this screen is finished, and the other open methods
        // follow the same order.
        finishScreen()
    }

    private fun openHome() {
        HomeActivity.start(this)
        finishScreen()
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.start(this)
        finishScreen()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finishScreen()
    }

    private fun openArticle(articleId: String) {
        // Unlike the other destinations, the article screen is launched through its intent builder
        // so that the id can be attached.
        startActivity(BeaconArticleActivity.createIntent(this, articleId))
        finishScreen()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The quit menu is inflated before the call is delegated to the base implementation, which
        // supplies the return value.
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        fun start(context: Context, signature: String, screen: BeaconScreenSelector) {
            context.startActivity(createIntent(context, screen).apply {
                // The signature is added on top of the screen extra set by createIntent, and
                // loadNavigation reads both back.
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            })
        }

        private fun createIntent(context: Context, screen: BeaconScreenSelector): Intent {
            return Intent(context, CustomNavigateActivity::class.java).apply {
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            }
        }
    }
}
