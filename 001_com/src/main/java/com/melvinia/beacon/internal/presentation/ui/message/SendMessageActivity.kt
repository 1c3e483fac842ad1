/*
 * Hosts the screen for writing and sending a contact message, drawing it from states pushed by the
 * "message" view model and turning user input back into ContactFormActions. render() swaps between
 * the loading, form, sent and error panels, while handleEvent() runs one-shot actions such as
 * opening the file picker, showing snackbars or leaving the screen. Field edits are not passed
 * along with their values; each dispatch helper reads the current values back out of messageForm.
 * The app bar is expanded once per activity instance, and an offset listener swaps the collapsing
 * title with the subtitles and agents header as it moves.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import com.google.android.material.appbar.AppBarLayout
import com.melvinia.beacon.form.model.ConversationMetadataFactory
import com.melvinia.beacon.form.model.MissingFields
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.ScrollShadowListener
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.extensions.view.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.view.applyReducedAlphaBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.view.collapse
import com.melvinia.beacon.internal.presentation.extensions.view.expand
import com.melvinia.beacon.internal.presentation.extensions.view.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.view.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.openFileFromUri
import com.melvinia.beacon.internal.presentation.extensions.view.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.extensions.view.showSnackbar
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.ErrorState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.IdleState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.LoadingState
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.AskTransitions
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.ContactFormReady
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Processing
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.SendingState
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.SubmitFailed
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.UploadFailed
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_send_message.*
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class SendMessageActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily through Koin under the "message" qualifier and exposed to the base class as
     * viewModel, which the base class drives.
     */
    private val presenter: LegacyViewModel by viewModel(named("message"))

    /**
     * Runs when the activity object is constructed, before onCreate and any rendering.
     */
    init {
        ConversationMetadataFactory.init()
    }

    /**
     * Guards the one-time expansion in renderContactFormReady, so later re-renders of the form do
     * not reopen an app bar the user or keyboard has collapsed.
     */
    private var headerShown = false

    override val viewModel: LegacyViewModel
        get() = presenter

    /**
     * Called from onCreate after setContentView, since it touches the synthetic view references
     * from that layout.
     */
    private fun setupViews() {
        applyColors()
        initViews()
        agentsHeader.setConfig(
            AgentsView.Config.AdaptiveMode.HEADER
        )

        // Only the keyboard appearing is acted on; the app bar is collapsed to make room and is
        // not re-expanded when the keyboard hides.
        KeyboardVisibilityEvent.setEventListener(
            this,
            KeyboardVisibilityEventListener { isVisible ->
                if (isVisible) {
                    setToolbarExpanded(false)
                }
            }
        )
        val scrollShadowListener = ScrollShadowListener(
            messageScrollableContentShadow
        )
        scrollView.setOnScrollChangeListener(scrollShadowListener)
    }

    /**
     * Expanding also makes the expanded title content visible first; collapsing leaves those views
     * as they are.
     */
    private fun setToolbarExpanded(expand: Boolean) {
        if (expand) {
            show(toolbarExpandedContent)
            show(toolbarExpandedTitle)
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    private fun showAttachmentError(error: AttachmentUploadException) {
        error.message?.let {
            messageForm.showSnackbar(it)
        }
    }

    /**
     * Switches back to the form before the snackbar so the user's entries stay visible behind the
     * error text.
     */
    private fun showErrorMessage(message: String) {
        showForm()
        beaconRoot.showSnackbar(stringResolver.errorMessage(message))
    }

    private fun showFormHint() {
        messageForm.showSnackbar(stringResolver.formHint)
    }

    private fun openAttachment(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun showLoading() {
        fadeOut(beaconLoading)
        hide(messageSentView)
        hide(messageForm)
        hide(errorView)
        show(beaconLoading)
        hide(beaconBottomBar)
    }

    private fun showForm() {
        hide(messageSentView)
        hide(beaconLoading)
        hide(errorView)
        show(messageForm)
        show(beaconBottomBar)
    }

    /**
     * Redrawn on every ContactFormReady state, so it must stay idempotent apart from the
     * headerShown guard.
     */
    private fun renderContactFormReady(state: ContactFormReady) {
        showForm()

        if (headerShown.not()) {
            headerShown = true
            setToolbarExpanded(true)
        }

        agentsHeader.renderAgents(state.agents)
        // Each callback dispatches an action rather than mutating state here, so the view model
        // stays the single owner of the form data.
        messageForm.render(
            state = state,
            onShowAttachment = { attachment ->
                openAttachment(attachment.originalUriAsUri)
            },
            onAttachmentStateChange = { attachmentState ->
                viewModel.dispatch(ContactFormActions.AttachmentStateChanged(attachmentState))
            },
            onEmailFieldChanged = ::dispatchEmailField,
            onPhoneFieldChanged = ::dispatchPhoneField,
            onNameFieldChanged = ::dispatchNameField,
            onTextFieldChanged = ::dispatchTextField,
            onCustomFieldChanged = { field: CustomField, value: CustomFieldValue ->
                dispatchCustomField(field, value)
            },
            isFormEnabled = state.isFormEnabled()
        )
        // Comes after messageForm.render so areFieldsValid() checks the values just drawn rather
        // than the previous state.
        beaconBottomBar.render(
            showAttachmentButton = state.config.allowAttachments,
            sendButtonEnabled = messageForm.areFieldsValid(),
            onAttachmentButtonSelected = {
                viewModel.dispatch(ContactFormActions.CloseAction)
            },
            onSendButtonSelected = ::dispatchFormFields
        )
        // Applied after the form render so the missing-field markers sit on the freshly drawn
        // fields.
        renderMissingFields(state.missingFields)
    }

    /**
     * Submits a snapshot of every field as it currently appears in the form; also reused as the
     * retry action after SubmitFailed.
     */
    private fun dispatchFormFields() {
        viewModel.dispatch(ContactFormActions.SubmitContactForm(messageForm.formFieldValues()))
    }

    /**
     * Each field helper re-reads the whole form and forwards just one field, so the value sent is
     * whatever the view holds at dispatch time.
     */
    private fun dispatchEmailField() {
        viewModel.dispatch(ContactFormActions.EmailChanged(messageForm.formFieldValues().email))
    }

    private fun dispatchPhoneField() {
        viewModel.dispatch(ContactFormActions.PhoneChanged(messageForm.formFieldValues().phone))
    }

    private fun dispatchNameField() {
        viewModel.dispatch(ContactFormActions.NameChanged(messageForm.formFieldValues().name))
    }

    private fun dispatchTextField() {
        viewModel.dispatch(ContactFormActions.TextChanged(messageForm.formFieldValues().text))
    }

    private fun dispatchCustomField(field: CustomField, value: CustomFieldValue) {
        viewModel.dispatch(ContactFormActions.CustomFieldChanged(field, value))
    }

    /**
     * Fixes the toolbar at its collapsed height so the sent view cannot re-expand the header, then
     * hides the other panels.
     */
    private fun showSentState(isOptimistic: Boolean) {
        appBarLayout.collapse()
        resizeCollapsingToolbar()
        fadeOut(messageSentView)

        // Viewing conversations replaces the back stack and finishes this screen; dismissing goes
        // through the view model as DoneAction.
        messageSentView.renderConversationSentSuccessfully(
            isOptimistic,
            onDismiss = {
                viewModel.dispatch(ContactFormActions.DoneAction)
            },
            onViewConversations = {
                ConversationsActivity.startAndClearStack(this)
                finish()
            }
        )

        show(messageSentView)
        hide(beaconLoading)
        hide(messageForm)
        hide(errorView)
        hide(beaconBottomBar)

        // The caller that used start() gets RESULT_OK only once a sent state has been shown.
        setResult(Activity.RESULT_OK)
    }

    /**
     * Setting scrollFlags to 0 stops the collapsing toolbar from scrolling with content. Its
     * height is pinned to the toolbar's measured height, or to the toolbar-height dimension when
     * toolbar is null.
     */
    private fun resizeCollapsingToolbar() {
        val params: AppBarLayout.LayoutParams =
            collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = 0
        params.height = toolbar?.height ?: resources.getDimensionPixelSize(
            R.dimen.hs_beacon_toolbar_height
        )
        collapsingToolbar.layoutParams = params
    }

    private fun renderMissingFields(fields: MissingFields) {
        messageForm.renderMissingFields(fields)
    }

    /**
     * A null onRetry yields an error view with no action button; otherwise the lambda becomes that
     * button's action.
     */
    private fun showErrorState(state: ErrorState, onRetry: (() -> Unit)?) {
        fadeOut(messageForm)
        hide(beaconSentContainer)
        hide(beaconLoading)
        hide(messageForm)
        hide(beaconBottomBar)
        show(
            errorView.setErrorType(
                BeaconErrorView.ErrorType.BeaconViewStateError(
                    state.exception,
                    onRetry?.let { BeaconErrorView.ErrorAction(action = it) }
                )
            )
        )
    }

    private fun showFormError() {
        messageForm.showSnackbar(stringResolver.formError)
    }

    /**
     * The listener captures title, so the same string is restored whenever the bar leaves the
     * fully expanded position.
     */
    private fun setupAppBar(title: String) {
        appBarLayout.addOnOffsetChangedListener(
            object : ViewOffsetListener() {
                override fun onStateChanged(appBarLayout: AppBarLayout, newState: OffsetState) {
                    // Fully expanded blanks the collapsing title and shows the subtitles and
                    // agents. Fully collapsed and the in-between state put the title back and
                    // fade them in.
                    when (newState) {
                        OffsetState.EXPANDED -> {
                            clearSubtitles()
                        }
                        OffsetState.COLLAPSED -> {
                            showSubtitles(title)
                        }
                        OffsetState.IDLE -> {
                            showSubtitles(title)
                        }
                    }
                }
            }
        )

        collapsingToolbar.title = title
        setSupportActionBar(toolbar)
    }

    private fun clearSubtitles() {
        // A single-space title is set here rather than the real one while expanded.
        collapsingToolbar.title = " "
        show(toolbarSubtitle)
        show(toolbarSubtitle2)
        show(agentsHeader)
    }

    private fun showSubtitles(subtitle: String) {
        collapsingToolbar.title = subtitle
        fadeIn(toolbarSubtitle)
        fadeIn(toolbarSubtitle2)
        fadeIn(agentsHeader)
    }

    /**
     * Reports only changes between the expanded, collapsed and in-between states of an app bar.
     */
    abstract class ViewOffsetListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts as IDLE, so a first offset that lands in between the two ends produces no
         * callback, while a first offset of 0 reports EXPANDED.
         */
        private var state = OffsetState.IDLE

        /**
         * With totalScrollRange 200: offset 0 gives EXPANDED, -200 or less gives COLLAPSED, and
         * -50 gives IDLE. Repeated offsets within the same band call onStateChanged only once.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            when {
                verticalOffset == 0 -> {
                    if (state != OffsetState.EXPANDED) {
                        onStateChanged(appBarLayout, OffsetState.EXPANDED)
                    }
                    state = OffsetState.EXPANDED
                }
                // abs is needed because the vertical offset grows more negative as the bar
                // collapses.
                abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (state != OffsetState.COLLAPSED) {
                        onStateChanged(appBarLayout, OffsetState.COLLAPSED)
                    }
                    state = OffsetState.COLLAPSED
                }
                else -> {
                    if (state != OffsetState.IDLE) {
                        onStateChanged(appBarLayout, OffsetState.IDLE)
                    }
                    state = OffsetState.IDLE
                }
            }
        }

        abstract fun onStateChanged(appBarLayout: AppBarLayout, newState: OffsetState)

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }
    }

    /**
     * setupAppBar runs before setupToolbarWithUpIfPresent and the up-button check, because it
     * calls setSupportActionBar, which supportActionBar below depends on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupAppBar(stringResolver.title)
        setupToolbarWithUpIfPresent()
        setupViews()
        // closeAction decides whether the action bar shows a home-as-up button; otherwise home-up
        // is turned off.
        if (closeAction.showsBackButton(this)) {
            supportActionBar?.let { actionbar ->
                actionbar.setDisplayHomeAsUpEnabled(true)
                actionbar.setHomeButtonEnabled(true)
            }
        } else {
            disableHomeUp()
        }
    }

    /**
     * Every exit path, including CloseScreen, OpenHome and view conversations, goes through here
     * and so plays the ask exit transition.
     */
    override fun finish() {
        super.finish()
        AskTransitions.exitAsk(this)
    }

    /**
     * The titles and subtitles come from stringResolver rather than the layout, so they can differ
     * per configuration.
     */
    @SuppressLint("SetTextI18n")
    override fun initViews() {
        title = stringResolver.title
        toolbarSubtitle.text = stringResolver.subtitle
        toolbarSubtitle2.text = stringResolver.subtitle2
        toolbarExpandedTitle.text = stringResolver.title
    }

    /**
     * Dispatched before super.onPause so the view model receives the field values as they stand
     * when the screen is paused.
     */
    override fun onPause() {
        viewModel.dispatch(ContactFormActions.FormPaused(messageForm.formFieldValues()))
        super.onPause()
    }

    override fun applyColors() {
        window.statusBarColor = colors.statusBarColor
        toolbarExpandedTitle.applyBeaconTextColor(colors)
        toolbarSubtitle.applyBeaconTextColor(colors)
        toolbarSubtitle2.applyReducedAlphaBeaconTextColor(colors)
        collapsingToolbar.setCollapsedTitleTextColor(colors.collapsedTitleColor)
        collapsingToolbar.setBackgroundColor(colors.backgroundColor)
        appBarLayout.setBackgroundColor(colors.backgroundColor)
        collapsingToolbar.setContentScrimColor(colors.backgroundColor)
    }

    /**
     * Only a result with request code 1009 and RESULT_OK whose intent carries a data Uri adds an
     * attachment. AttachmentsDismissed is dispatched after every result, including after a
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data.getDataUri()
            if (uri != null) {
                viewModel.dispatch(ContactFormActions.AttachmentSelected(uri))
            }
        }
        viewModel.dispatch(ContactFormActions.AttachmentsDismissed)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * One-shot events from the view model; unlike render, these are not redrawn from state.
     */
    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is SendMessageEvent.OpenAttachmentPicker -> openFileSelector()
            is SendMessageEvent.ShowAttachmentError -> showAttachmentError(event.error)
            is SendMessageEvent.ShowMissingFields -> showFormError()
            is SendMessageEvent.ShowFormHint -> showFormHint()
            is SendMessageEvent.CloseScreen -> finish()
            is SendMessageEvent.OpenHome -> {
                HomeActivity.LAUNCHER.start(this)
                finish()
            }
        }
    }

    /**
     * Each state shows one panel. SubmitFailed retries by resubmitting the current form values,
     * SendingState retries through RetrySend, and a plain ErrorState gets no retry button.
     */
    override fun render(state: ViewState) {
        when (state) {
            is LoadingState -> showLoading()
            is ContactFormReady -> renderContactFormReady(state)
            is Processing -> showSentState(state.message)
            is SubmitFailed -> showErrorState(state) {
                dispatchFormFields()
            }
            is SendingState -> showErrorState(state) {
                viewModel.dispatch(ContactFormActions.RetrySend)
            }
            is UploadFailed -> showErrorMessage(state.message)
            is ErrorState -> showErrorState(state, null)
            is IdleState -> viewModel.dispatch(ContactFormActions.RetryLoad)
        }
    }

    companion object {
        fun createIntent(context: Activity): Intent {
            return Intent(context, SendMessageActivity::class.java)
        }

        /**
         * Launched for a result with request code 1003; the result is set to OK in showSentState.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(
                createIntent(activity),
                1003
            )
        }
    }
}
