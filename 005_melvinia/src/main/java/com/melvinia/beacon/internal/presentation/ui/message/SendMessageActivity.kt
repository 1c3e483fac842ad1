/*
 * Runs a message-compose screen driven by a view model resolved under the qualifier "message".
 * User actions go to that view model as MessageIntent dispatches, and its output comes back
 * through renderState for lasting screen states and handleEvent for one-off events. renderState
 * chooses which of the loading, form, error and sent views is visible, and handleEvent shows
 * snackbars, navigates or finishes. The collapsing app bar is tied to the keyboard and the header:
 * a visible keyboard locks scrolling, the first form render unlocks it, and the sent state pins
 * the toolbar to a fixed height. Field values are not stored here; each send, validation and pause
 * reads them from the form view at that moment.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.ShadowScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.presentation.common.widget.EndedView
import com.melvinia.beacon.internal.presentation.common.widget.MessageFormView
import com.melvinia.beacon.internal.presentation.extensions.dataUri
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.applyReducedAlphaBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.lockAppBarScroll
import com.melvinia.beacon.internal.presentation.extensions.views.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.views.openFileFromUri
import com.melvinia.beacon.internal.presentation.extensions.views.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.internal.presentation.extensions.views.unlockAppBarScroll
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.AskTransitions
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class SendMessageActivity : BaseActivity() {

    /**
     * Koin looks up the view model by the named qualifier "message", so renaming either side of
     * that binding changes which store this screen gets.
     */
    override val stateStore: LegacyViewModel by viewModel(named("message"))

    /**
     * Set on the first rendered Form only, so the expanded header and unlocked scrolling are
     * applied once. Later Form states skip setToolbarExpanded(true), which means a lock caused by
     * the keyboard is not undone on each re-render.
     */
    private var headerExpanded = false

    // Reports a state only when the app bar moves between expanded, collapsed and in-between offsets.
    abstract class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at IDLE, so a first callback at an in-between offset reports nothing, while a
         * first callback at offset 0 reports EXPANDED.
         */
        private var currentState = OffsetState.IDLE

        /**
         * verticalOffset is 0 when fully expanded and grows negative as the bar scrolls up. With a
         * totalScrollRange of 300, an offset of -300 gives COLLAPSED and -120 gives IDLE. The zero
         * check runs first, so a bar with a scroll range of 0 reports EXPANDED rather than
         * COLLAPSED.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            when {
                verticalOffset == 0 -> {
                    if (currentState != OffsetState.EXPANDED) {
                        onStateChanged(appBarLayout, OffsetState.EXPANDED)
                    }
                    currentState = OffsetState.EXPANDED
                }

                abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (currentState != OffsetState.COLLAPSED) {
                        onStateChanged(appBarLayout, OffsetState.COLLAPSED)
                    }
                    currentState = OffsetState.COLLAPSED
                }

                else -> {
                    if (currentState != OffsetState.IDLE) {
                        onStateChanged(appBarLayout, OffsetState.IDLE)
                    }
                    currentState = OffsetState.IDLE
                }
            }
        }

        /**
         * Called only when the computed state differs from the last one, not on every offset
         * change.
         */
        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState)

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }
    }

    /**
     * The layout must be set before setupToolbar and initViews look up views. setupHomeButton runs
     * last, so it can undo the enableHomeUp call made just before.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupToolbar(stringResolver.messageTitle())
        enableHomeUp()
        initViews()
        setupHomeButton()
    }

    /**
     * When exitHandler says no back button should show, the up affordance enabled in onCreate is
     * turned off again.
     */
    private fun setupHomeButton() {
        if (!exitHandler.shouldShowBack(this)) {
            disableHomeUp()
        } else {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }
    }

    override fun onPause() {
        // Sends the current field values to the store before the pause completes, so the view
        // model holds them if the screen is later recreated or re-rendered.
        stateStore.dispatch(MessageIntent.SaveForm(findViewById<MessageFormView>(R.id.messageForm).formFieldValues()))
        super.onPause()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish on every way this screen closes, including the finish calls in
        // handleEvent and in the sent view's callback.
        AskTransitions.transitionBack(this)
    }

    override fun initViews() {
        applyColors()
        applyStrings()

        findViewById<AgentsView>(R.id.agentsHeader).setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        // Only showing the keyboard reacts. The bar is then locked collapsed, and hiding the
        // keyboard does not unlock it.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    setToolbarExpanded(false)
                }
            }
        })
        // The listener receives the scroll view's changes and is given the shadow view to update.
        val shadowListener =
            ShadowScrollListener(findViewById(R.id.messageScrollableContentShadow))
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(shadowListener)
    }

    @SuppressLint("SetTextI18n")
    override fun applyStrings() {
        // The window title and the expanded header title use the same message title string.
        title = stringResolver.messageTitle()
        findViewById<TextView>(R.id.toolbarSubtitle).text = stringResolver.messageSubtitle()
        findViewById<TextView>(R.id.toolbarSubtitle2).text = stringResolver.messageSubtitle2()
        findViewById<TextView>(R.id.toolbarExpandedTitle).text = stringResolver.messageTitle()
    }

    /**
     * Only the true branch shows the expanded header views. False just locks scrolling and leaves
     * their visibility as it is.
     */
    private fun setToolbarExpanded(expanded: Boolean) {
        if (expanded) {
            findViewById<LinearLayout>(R.id.toolbarExpandedContent).show()
            findViewById<TextView>(R.id.toolbarExpandedTitle).show()
            findViewById<AppBarLayout>(R.id.appBarLayout).unlockAppBarScroll()
        } else {
            findViewById<AppBarLayout>(R.id.appBarLayout).lockAppBarScroll()
        }
    }

    override fun applyColors() {
        // The collapsing toolbar, the app bar and the content scrim all get the primary color, so
        // the bar keeps one background color whether it is expanded, scrolling or collapsed.
        window.setStatusBarColor(beaconColors.statusBarColor())

        findViewById<TextView>(R.id.toolbarExpandedTitle).applyBeaconTextColor(beaconColors)
        findViewById<TextView>(R.id.toolbarSubtitle).applyBeaconTextColor(beaconColors)
        findViewById<TextView>(R.id.toolbarSubtitle2).applyReducedAlphaBeaconTextColor(beaconColors)

        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
            .setCollapsedTitleTextColor(beaconColors.titleTextColor())
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
            .setBackgroundColor(beaconColors.primaryColor())
        findViewById<AppBarLayout>(R.id.appBarLayout)
            .setBackgroundColor(beaconColors.primaryColor())
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
            .setContentScrimColor(beaconColors.primaryColor())
    }

    /**
     * An attachment is dispatched only for request code 1009 with RESULT_OK and a non-null data
     * URI. Cancel is dispatched after every result, including one that just added an attachment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1009 && resultCode == RESULT_OK) {
            data.dataUri?.let {
                stateStore.dispatch(MessageIntent.AttachmentSelected(it))
            }
        }
        stateStore.dispatch(MessageIntent.Cancel)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the quit menu. Selection of its items is not handled in this class.
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each event maps to one action: Back opens the file selector, AttachmentErrorEvent shows the
     * upload error, Close shows the notice snackbar, Cancel shows the form error snackbar, and
     * Retry finishes. Dismiss launches HomeActivity before finishing this screen.
     */
    override fun handleEvent(event: LegacyEvent) {
        when (event) {
            is MessageEvent.Back -> openFileSelector()
            is MessageEvent.AttachmentErrorEvent -> showAttachmentError(event.exception)
            is MessageEvent.Close -> showFormMessage()
            is MessageEvent.Cancel -> showFormError()
            is MessageEvent.Retry -> finish()
            is MessageEvent.Dismiss -> {
                HomeActivity.start(this)
                finish()
            }
        }
    }

    /**
     * A FormError retry resubmits the form's current values, a LoadError retry dispatches Retry,
     * and a plain ViewStateError shows no retry action. Idle leads straight to a Close dispatch.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> showLoading()
            is MessageResult.Form -> renderForm(state)
            is MessageResult.MessageSent -> showSentState(state.showPreviousMessages)
            is MessageResult.FormError -> showErrorState(state) { submitForm() }
            is MessageResult.LoadError -> showErrorState(state) { stateStore.dispatch(MessageIntent.Retry) }
            is MessageResult.AttachmentDeleted -> showSendError(state.attachmentFileName)
            is ViewState.ViewStateError -> showErrorState(state, null)
            is ViewState.Idle -> stateStore.dispatch(MessageIntent.Close)
        }
    }

    /**
     * An exception with a null message shows no snackbar.
     */
    private fun showAttachmentError(exception: AttachmentUploadException) {
        exception.message?.let { findViewById<MessageFormView>(R.id.messageForm).snack(it) }
    }

    private fun showSendError(attachmentName: String) {
        // hideAllStates brings back the form and bottom bar, so the snackbar appears over the
        // form.
        hideAllStates()
        beaconRoot.snack(stringResolver.attachmentDeletedMessage(attachmentName))
    }

    private fun showFormError() {
        findViewById<MessageFormView>(R.id.messageForm).snack(stringResolver.formErrorText())
    }

    private fun openAttachment(attachmentUri: Uri) = openFileFromUri(attachmentUri)

    private fun showLoading() {
        // The keyboard is hidden through the loading view before every other state view and the
        // bottom bar are hidden and the loading view is shown.
        findViewById<BeaconLoadingView>(R.id.beaconLoading).hideKeyboard()
        findViewById<EndedView>(R.id.messageSentView).hide()
        findViewById<MessageFormView>(R.id.messageForm).hide()
        findViewById<BeaconErrorView>(R.id.errorView).hide()
        findViewById<BeaconLoadingView>(R.id.beaconLoading).show()
        findViewById<BeaconComposerBottomBar>(R.id.beaconBottomBar).hide()
    }

    /**
     * Hides the loading, error and sent views and shows the form and bottom bar. This is the base
     * layout that renderForm and showSendError build on.
     */
    private fun hideAllStates() {
        findViewById<EndedView>(R.id.messageSentView).hide()
        findViewById<BeaconLoadingView>(R.id.beaconLoading).hide()
        findViewById<BeaconErrorView>(R.id.errorView).hide()
        findViewById<MessageFormView>(R.id.messageForm).show()
        findViewById<BeaconComposerBottomBar>(R.id.beaconBottomBar).show()
    }

    /**
     * Runs on every Form state, so the form, agents and bottom bar are redrawn from the latest
     * values each time the store emits.
     */
    private fun renderForm(form: MessageResult.Form) {
        hideAllStates()
        if (!headerExpanded) {
            headerExpanded = true
            setToolbarExpanded(true)
        }

        findViewById<AgentsView>(R.id.agentsHeader).renderAgents(form.agents)

        findViewById<MessageFormView>(R.id.messageForm).render(
            form,
            { openAttachment(it.uri) },
            { stateStore.dispatch(MessageIntent.DeleteAttachment(it)) },
            { dispatchNameChanged() },
            { dispatchSubjectChanged() },
            { dispatchMessageChanged() },
            { dispatchEmailChanged() },
            { field, value -> dispatchCustomFieldChanged(field, value) },
            form.isVisitor
        )

        // The second argument is true only when exactly three attachments exist, for example 3
        // gives true and 2 gives false. Validity is read from the form view after it has rendered
        // this state, and the bottom bar's back action dispatches MessageIntent.Back.
        findViewById<BeaconComposerBottomBar>(R.id.beaconBottomBar).render(
            form.contactFormConfigApi.allowAttachments,
            form.attachments.size == 3,
            findViewById<MessageFormView>(R.id.messageForm).areFieldsValid(),
            { stateStore.dispatch(MessageIntent.Back) },
            { submitForm() }
        )
        // Runs after the form render so the missing-field marks apply to the fields just rendered.
        renderMissingFields(form.missingFields)
    }

    private fun submitForm() {
        // Sends a snapshot of every field as it is at the moment of submission. The FormError
        // retry uses this same path.
        stateStore.dispatch(MessageIntent.SendMessage(findViewById<MessageFormView>(R.id.messageForm).formFieldValues()))
    }

    private fun dispatchNameChanged() {
        // Reads the full set of values and sends only the name. The three methods below do the
        // same for subject, message and email.
        stateStore.dispatch(MessageIntent.ValidateName(findViewById<MessageFormView>(R.id.messageForm).formFieldValues().name))
    }

    private fun dispatchSubjectChanged() {
        stateStore.dispatch(MessageIntent.ValidateSubject(findViewById<MessageFormView>(R.id.messageForm).formFieldValues().subject))
    }

    private fun dispatchMessageChanged() {
        stateStore.dispatch(MessageIntent.ValidateMessage(findViewById<MessageFormView>(R.id.messageForm).formFieldValues().message))
    }

    private fun dispatchEmailChanged() {
        stateStore.dispatch(MessageIntent.ValidateEmail(findViewById<MessageFormView>(R.id.messageForm).formFieldValues().email))
    }

    private fun dispatchCustomFieldChanged(field: CustomField, value: CustomFieldValue) {
        // The field and value come straight from the form's callback, without reading the form
        // again.
        stateStore.dispatch(MessageIntent.ValidateCustomField(field, value))
    }

    private fun showSentState(showPreviousMessages: Boolean) {
        // Scrolling is locked and the toolbar height pinned before the sent view shows, so the
        // sent screen cannot be scrolled back into the expanded header.
        findViewById<AppBarLayout>(R.id.appBarLayout).lockAppBarScroll()
        fixCollapsingToolbarHeight()
        findViewById<EndedView>(R.id.messageSentView).hideKeyboard()
        findViewById<EndedView>(R.id.messageSentView).renderConversationSentSuccessfully(
            showPreviousMessages,
            { stateStore.dispatch(MessageIntent.Dismiss) },
            {
                // Opens the conversations screen and closes this one. finish also runs the back
                // transition.
                ConversationsActivity.start(this)
                finish()
            }
        )
        findViewById<EndedView>(R.id.messageSentView).show()
        findViewById<ConstraintLayout>(R.id.beaconSentContainer).show()
        findViewById<BeaconLoadingView>(R.id.beaconLoading).hide()
        findViewById<MessageFormView>(R.id.messageForm).hide()
        findViewById<BeaconErrorView>(R.id.errorView).hide()
        findViewById<BeaconComposerBottomBar>(R.id.beaconBottomBar).hide()
        // Reports RESULT_OK to the activity that started this one for a result through
        // Navigator.start.
        setResult(Activity.RESULT_OK)
    }

    private fun fixCollapsingToolbarHeight() {
        val collapsingToolbar =
            findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).apply {
            // Clearing the scroll flags stops the collapsing toolbar from scrolling with the
            // content.
            scrollFlags = 0

            // Uses the toolbar's current height. The dimension resource is used only when toolbar
            // is null.
            height = toolbar?.height ?: resources.getDimensionPixelSize(
                R.dimen.hs_beacon_toolbar_height
            )
        }.also {
            // The altered params are assigned back to the view so the new height and flags take
            // effect.
            collapsingToolbar.layoutParams = it
        }
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        findViewById<MessageFormView>(R.id.messageForm).renderMissingFields(missingFields)
    }

    /**
     * A null onRetry yields an error view with no retry action. When present, it is wrapped as the
     * error view's action.
     */
    private fun showErrorState(state: ViewState.ViewStateError, onRetry: (() -> Unit)?) {
        findViewById<MessageFormView>(R.id.messageForm).hideKeyboard()
        // Hides the sent container, which showSentState shows again.
        findViewById<ConstraintLayout>(R.id.beaconSentContainer).hide()
        findViewById<BeaconLoadingView>(R.id.beaconLoading).hide()
        findViewById<MessageFormView>(R.id.messageForm).hide()
        findViewById<BeaconComposerBottomBar>(R.id.beaconBottomBar).hide()
        findViewById<BeaconErrorView>(R.id.errorView).setErrorType(
            BeaconErrorView.ErrorType.BeaconViewStateError(
                state.exception,
                onRetry?.let {
                    BeaconErrorView.ErrorAction {
                        it.invoke()
                    }
                }
            )
        ).show()
    }

    private fun setupToolbar(title: String) {
        // Registered before setSupportActionBar. Until the first EXPANDED or IDLE callback
        // replaces it, the collapsing title shows the full title set below.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarOffsetListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarOffsetListener.OffsetState) {
                when (state) {
                    // The collapsing title is cleared while the header is visible and shown
                    // only when fully collapsed.
                    AppBarOffsetListener.OffsetState.EXPANDED, AppBarOffsetListener.OffsetState.IDLE -> clearToolbarTitle()
                    AppBarOffsetListener.OffsetState.COLLAPSED -> setToolbarTitle(title)
                }
            }
        })
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        collapsingToolbar.title = title
        setSupportActionBar(toolbar)
    }

    private fun clearToolbarTitle() {
        // Restores the subtitles and the agents header that setToolbarTitle made invisible.
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title = " "
        findViewById<TextView>(R.id.toolbarSubtitle).show()
        findViewById<TextView>(R.id.toolbarSubtitle2).show()
        findViewById<AgentsView>(R.id.agentsHeader).show()
    }

    /**
     * Used only at full collapse. The subtitles and agents header are made invisible here and
     * shown again by clearToolbarTitle.
     */
    private fun setToolbarTitle(title: String) {
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title = title
        findViewById<TextView>(R.id.toolbarSubtitle).makeInvisible()
        findViewById<TextView>(R.id.toolbarSubtitle2).makeInvisible()
        findViewById<AgentsView>(R.id.agentsHeader).makeInvisible()
    }

    private fun showFormMessage() {
        // Shows a notice snackbar over the form in response to the Close event.
        findViewById<MessageFormView>(R.id.messageForm).snack(stringResolver.formNoticeText())
    }

    companion object Navigator {

        fun createIntent(context: Activity): Intent =
            Intent(context, SendMessageActivity::class.java)

        /**
         * Starts this screen for a result with request code 1003, so the caller receives the
         * RESULT_OK that showSentState sets.
         */
        fun start(context: Activity) {
            context.startActivityForResult(
                createIntent(context),
                1003
            )
        }
    }
}
