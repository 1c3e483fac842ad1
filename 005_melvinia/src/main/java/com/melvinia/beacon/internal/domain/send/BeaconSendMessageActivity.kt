/*
 * Runs the screen where a user writes and sends a support message, drawing whatever the
 * BeaconViewModel publishes and sending user input back to it as actions. onCreate sets the
 * layout, toolbar and views, then observes view states and view events; it dispatches Start when
 * there is no saved instance state. State changes switch between the loading, form, sent and error
 * panels, and form callbacks turn edits, attachments, send and retry into actions. The Launcher
 * companion starts the activity in one of four modes, through intent extras that checkRootIntent
 * and isOpenedFromPreviousMessage read back.
 */
package com.melvinia.beacon.internal.domain.send

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.BaseBeaconActivity.ActivityRequests
import com.melvinia.beacon.internal.common.ViewModelFactoryProvider
import com.melvinia.beacon.internal.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconFormView
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.extensions.collapse
import com.melvinia.beacon.internal.extensions.expand
import com.melvinia.beacon.internal.extensions.handleAttachment
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFileFromUri
import com.melvinia.beacon.internal.extensions.openFileSelector
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ComposeState
import com.melvinia.beacon.internal.store.ComposeStateFactory
import com.melvinia.beacon.internal.store.ConfirmationState
import com.melvinia.beacon.internal.store.FormUpdate
import com.melvinia.beacon.internal.store.MessageAction
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

internal class BeaconSendMessageActivity : BaseBeaconActivity() {

    /**
     * Built lazily through the factory registered for SEND_MESSAGE; ViewModelProviders scopes it
     * to this activity, so the same instance and its state survive configuration changes.
     */
    private val viewModel by lazy {
        ViewModelFactoryProvider
                .fromContext(this)
                .factoryFor(BeaconViewModelFactory.ViewModelKey.SEND_MESSAGE)
                .let { viewModelFactory ->
                    ViewModelProviders.of(this, viewModelFactory).get(BeaconViewModel::class.java)
                }
    }

    /**
     * Every view lookup here is lazy and must not be touched before setContentView in onCreate, or
     * findViewById finds nothing to return.
     */
    private val beaconBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar)
    }

    private val beaconAgents by lazy {
        findViewById<BeaconAgentsView>(R.id.beacon_messages_agents)
    }

    private val beaconForm by lazy {
        findViewById<BeaconFormView>(R.id.beacon_message_form)
    }

    private val beaconSentContainer by lazy {
        findViewById<View>(R.id.beacon_message_sent_container)
    }

    private val beaconSentTitle by lazy {
        findViewById<TextView>(R.id.beacon_message_sent_title)
    }

    private val beaconSentDescription by lazy {
        findViewById<TextView>(R.id.beacon_message_sent_description)
    }

    private val beaconSentIcon by lazy {
        findViewById<ImageView>(R.id.beacon_message_sent_icon)
    }

    private val goToPreviousMessagesButton: Button by lazy {
        findViewById<Button>(R.id.message_action_sent_previous_messages)
    }

    private val beaconLoading by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_message_loading)
    }

    private val beaconMessage by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_message_error_view)
    }

    private val appBarLayout by lazy {
        findViewById<AppBarLayout>(R.id.appbar_layout)
    }

    private val collapsingToolbar by lazy {
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
    }

    private val toolbarExpandedContent by lazy {
        findViewById<View>(R.id.toolbar_expanded_content)
    }

    private val expandedTitle by lazy {
        findViewById<TextView>(R.id.toolbar_expanded_title)
    }

    private val toolbarHeader by lazy {
        findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1)
    }

    private val toolbarSubtitle by lazy {
        findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2)
    }

    /**
     * True only when launchFromPreviousMessage set the extra; any other launch reads the default
     * false, and up navigation then goes through handleUpFromSecondary.
     */
    private val isOpenedFromPreviousMessage: Boolean
        get() = intent.getBooleanExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", false)

    /**
     * Replaced by each Composing state in showComposeState, starting from the factory's initial
     * state.
     */
    private var lastComposeState: ComposeState.Composing = ComposeStateFactory.initialState()
    /**
     * Guards showComposeState so the app bar is expanded the first time a Composing state arrives;
     * later states leave the bar alone, and a keyboard-driven collapse is not undone on every
     * re-render.
     */
    private var toolbarExpanded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupToolbar(beaconStringProvider.getMobileSendTitle())
        setupActionBar()
        setupViews()
        checkRootIntent()

        // LiveData may deliver null; those values are skipped rather than rendered.
        viewModel.viewStates().observe(this, Observer { state ->
            state?.run {
                handleState(this)
            }
        })

        viewModel.viewEvents().observe(this, Observer { event ->
            event?.run {
                handleEvent(this)
            }
        })

        // On recreation the retained view model already holds its state and LiveData redelivers
        // the latest value, so Start would restart the flow needlessly.
        if (savedInstanceState == null) {
            viewModel.dispatch(MessageAction.Start)
        }
    }

    override fun onPause() {
        // Hands the current draft to the view model before the activity goes to the background, so
        // typed fields are not lost if the activity is destroyed.
        viewModel.dispatch(MessageAction.ActivityPaused(beaconForm.currentFormData()))
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    override fun updateTexts() {
        setTitle(beaconStringProvider.getMobileSendTitle())
        toolbarHeader.text = beaconStringProvider.getMobileSendHeader()
        toolbarSubtitle.text = beaconStringProvider.getMobileSendSubtitle()
        expandedTitle.text = beaconStringProvider.getMobileSendTitle()
        goToPreviousMessagesButton.text = beaconStringProvider.getMobileSentPreviousMessagesButton()
        beaconSentTitle.text = beaconStringProvider.getMobileMessageSentTitle()
        // Joins two description strings and the previous-messages button label with single spaces,
        // so the sentence ends by naming the button shown beneath it.
        beaconSentDescription.text = "${beaconStringProvider.getMobileMessageSentDescription()} ${beaconStringProvider.getMobileMessageSentDescriptionContinued()} ${beaconStringProvider.getMobileSentPreviousMessagesButton()}"
    }

    private fun checkRootIntent() {
        // Set only by launchAsRoot; without the extra the activity is not marked as root.
        if (intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)) {
            markAsRootActivity()
        }
    }

    private fun setupViews() {
        applyColours()
        updateTexts()
        // Opening the keyboard collapses the app bar to give the form room; closing it does not
        // expand the bar again.
        KeyboardVisibilityEvent.setEventListener(this) { isOpen ->
            if (isOpen) {
                setToolbarExpanded(false)
            }
        }
        // CENTER_HORIZONTAL and CENTER_VERTICAL are separate bits, so adding them gives the same
        // value as or-ing them, which is Gravity.CENTER.
        beaconAgents.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL)
        goToPreviousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.launch(this)
            // Finishing here keeps back navigation from the conversations list from returning to
            // the sent confirmation.
            finish()
        }
    }

    private fun applyColours() {
        expandedTitle.applyBeaconTextColour()
        toolbarHeader.applyBeaconTextColour()
        toolbarSubtitle.applyBeaconTextColour()
        collapsingToolbar.setCollapsedTitleTextColor(textColour())
        collapsingToolbar.setBackgroundColor(beaconColour())
        appBarLayout.setBackgroundColor(beaconColour())
        collapsingToolbar.setContentScrimColor(beaconColour())
        goToPreviousMessagesButton.applyBeaconColor()
        goToPreviousMessagesButton.applyBeaconTextColour()
        beaconSentIcon.applyBeaconColor()

        // Window.statusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = beaconColour()
        }
    }

    /**
     * Collapsing leaves the expanded content's visibility untouched; only expanding forces the
     * content and title visible before the bar opens.
     */
    private fun setToolbarExpanded(expanded: Boolean) {
        if (expanded) {
            toolbarExpandedContent.show()
            expandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles any request code; a cancelled pick or a null intent adds nothing. A handled file
        // is added together with the form's current attachments, and a handling failure message is
        // shown in a snackbar on the form.
        if (resultCode == Activity.RESULT_OK && data != null) {
            handleAttachment(data.data, { attachment ->
                viewModel.dispatch(AttachmentAction.AttachmentAdded(beaconForm.currentAttachments(), Attachment.AttachmentFactory.fromHandledAttachment(attachment)))
            }, { message ->
                Snackbar.make(beaconForm, message, Snackbar.LENGTH_LONG).show()
            }, beaconStringProvider)
        }
        // Sent for every result, including cancellation, so the view model learns the external
        // screen has returned.
        viewModel.dispatch(MessageAction.ResultReceived)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up from a conversation simply finishes back to it; otherwise navigation is delegated to
     * handleUpFromSecondary. The close item shuts the whole beacon.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (isOpenedFromPreviousMessage) {
                finish()
            } else {
                handleUpFromSecondary()
            }
            return true
        } else if (item.itemId == R.id.menu_close) {
            closeBeacon()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only OpenFileSelector is acted on; any other event is ignored.
     */
    fun handleEvent(event: ViewEvent) {
        if (event is ViewEvent.OpenFileSelector) {
            openFileSelector()
        }
    }

    /**
     * Offline and SendFailed are passed to showErrorState, so they are ErrorState subtypes; the
     * generic ErrorState branch must stay after them, or those states would lose their retry
     * actions.
     */
    fun handleState(state: ViewState) {
        when (state) {
            is ViewState.LoadingState -> showLoadingState()
            is ComposeState.Composing -> showComposeState(state)
            is ComposeState.Sent -> showSentState()

            is ComposeState.Offline -> showErrorState(state, {
                // Offline retry resubmits the form as it stands now, while a failed send asks the
                // view model to retry the pending send.
                dispatchFormSubmit()
            })

            is ComposeState.SendFailed -> showErrorState(state, {
                viewModel.dispatch(MessageAction.RetrySend)
            })

            is ConfirmationState.ConfirmationShown -> showFormSnackbar()
            is ConfirmationState.ConfirmationRetry -> showRetrySnackbar()
            is ComposeState.ComposeError -> showMessageSnackbar(state.message)
            is ViewState.ErrorState -> showErrorState(state, null)
        }
    }

    private fun showMessageSnackbar(message: String) {
        // The form is made visible first so the snackbar shows over it; the message is resolved
        // through the string provider.
        showFormState()
        Snackbar.make(rootLayout(), beaconStringProvider.resolveErrorMessage(message), Snackbar.LENGTH_LONG).show()
    }

    private fun showFormSnackbar() {
        Snackbar.make(beaconForm, beaconStringProvider.getMobileSendError(), Snackbar.LENGTH_LONG).show()
    }

    private fun openAttachmentUri(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun showLoadingState() {
        // The keyboard is closed before the form is hidden so it is not left open over the
        // spinner.
        beaconLoading.hideKeyboard()
        beaconSentContainer.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    private fun showFormState() {
        beaconSentContainer.hide()
        beaconLoading.hide()
        beaconMessage.hide()
        beaconForm.show()
        beaconBottomBar.show()
    }

    private fun showComposeState(composeState: ComposeState.Composing) {
        // Renders a Composing state: form panels, one-time toolbar expansion, agents, the form
        // with its callbacks, then the bottom bar, which reads canSendMessage from the form only
        // after it has rendered this state.
        lastComposeState = composeState
        showFormState()
        if (!toolbarExpanded) {
            toolbarExpanded = true
            setToolbarExpanded(true)
        }
        beaconAgents.renderAgents(composeState.agents)

        // Attachment taps open the file's URI; state changes, the four fixed fields and custom
        // fields each go back as their own action. The last argument is true when no user is
        // logged in.
        beaconForm.render(
                composeState,
                { attachment ->
                    openAttachmentUri(Uri.parse(attachment.uri))
                },
                { attachmentState ->
                    viewModel.dispatch(AttachmentAction.AttachmentStateChanged(attachmentState))
                },
                {
                    dispatchFieldOne()
                },
                {
                    dispatchFieldTwo()
                },
                {
                    dispatchFieldThree()
                },
                {
                    dispatchFieldFour()
                },
                { field, fieldValue ->
                    dispatchCustomField(field, fieldValue)
                },
                !Beacon.isLoggedIn()
        )

        // Arguments in order: whether attachments are allowed by config, whether the attachments
        // panel is shown, whether the form can be sent, the send handler, and a handler that
        // submits the current form data.
        beaconBottomBar.render(
                composeState.config.getAllowAttachments(),
                composeState.attachmentsMode == AttachmentsMode.shown(),
                beaconForm.canSendMessage(),
                {
                    // Anonymous users need a valid email before the message can be sent
                    if (Beacon.isLoggedIn() || beaconForm.currentFormData().email.isValidForEmail()) {
                        viewModel.dispatch(MessageAction.SendClicked)
                    } else {
                        showRootSnackbar()
                    }
                },
                {
                    dispatchFormSubmit()
                }
        )

        // Applies the state's form update after rendering, so field-level changes land on the
        // freshly bound form.
        renderForm(composeState.formUpdate)
    }

    private fun showRootSnackbar() {
        val decorView = window.decorView
        // Anchored to the activity's content root rather than the form.
        val rootView = decorView.findViewById(android.R.id.content) as ViewGroup

        Snackbar.make(rootView, beaconStringProvider.getMobileNoEmailAlert(), Snackbar.LENGTH_LONG).show()
    }

    private fun dispatchFormSubmit() {
        viewModel.dispatch(MessageAction.FormSubmitted(beaconForm.currentFormData()))
    }

    private fun dispatchFieldOne() {
        viewModel.dispatch(MessageAction.FieldOneChanged(beaconForm.currentFormData().fieldOne))
    }

    private fun dispatchFieldTwo() {
        viewModel.dispatch(MessageAction.FieldTwoChanged(beaconForm.currentFormData().fieldTwo))
    }

    private fun dispatchFieldThree() {
        viewModel.dispatch(MessageAction.FieldThreeChanged(beaconForm.currentFormData().fieldThree))
    }

    private fun dispatchFieldFour() {
        // Field four carries the form's email value.
        viewModel.dispatch(MessageAction.FieldFourChanged(beaconForm.currentFormData().email))
    }

    private fun dispatchCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        viewModel.dispatch(MessageAction.CustomFieldChanged(field, value))
    }

    private fun showSentState() {
        // The sent panel replaces everything else and the keyboard is closed. The beacon folder
        // under filesDir is then cleaned, and RESULT_OK tells a launchForResult caller the message
        // went out.
        appBarLayout.collapse()
        beaconSentContainer.hideKeyboard()
        beaconSentContainer.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()

        filesDir.cleanUpBeaconFolder()

        setResult(Activity.RESULT_OK)
    }

    private fun renderForm(formUpdate: FormUpdate) {
        beaconForm.update(formUpdate)
    }

    /**
     * Hides every other panel and lets the message view render the error; the listener is null for
     * generic errors, which get no retry action.
     */
    private fun showErrorState(errorState: ViewState.ErrorState, buttonClickListener: (() -> Unit)?) {
        beaconForm.hideKeyboard()
        beaconSentContainer.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()

        beaconMessage.render(errorState, buttonClickListener)
    }

    private fun showRetrySnackbar() {
        Snackbar.make(beaconForm, beaconStringProvider.getMobileSendRetrySnackbarText(), Snackbar.LENGTH_LONG).show()
    }

    private fun setupToolbar(title: String) {
        // While the bar is expanded or mid-scroll the collapsing title is a single space, so it
        // does not compete with the expanded header; the real title appears only when collapsed.
        appBarLayout.addOnOffsetChangedListener(object : OffsetChangedListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState) {
                when (state) {
                    OffsetState.EXPANDED -> collapsingToolbar.title = " "
                    OffsetState.IDLE -> collapsingToolbar.title = " "
                    OffsetState.COLLAPSED -> collapsingToolbar.title = title
                }
            }
        })

        // Set directly as well, because the listener reports nothing until the bar's offset first
        // changes.
        collapsingToolbar.title = title
        setSupportActionBar(toolbar())
    }

    /**
     * Reports only changes between the expanded, collapsed and intermediate app bar states.
     */
    abstract class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts at IDLE, so the first offset of 0 reports EXPANDED, while a first mid-scroll
         * offset reports nothing.
         */
        private var currentState = OffsetState.IDLE

        /**
         * The offset is 0 when fully expanded and grows negative while collapsing. With
         * totalScrollRange 300: 0 gives EXPANDED, -150 gives IDLE, and -300 gives COLLAPSED.
         * Repeated offsets within the same band fire no callback.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            when {
                verticalOffset == 0 -> {
                    if (currentState != OffsetState.EXPANDED) {
                        onStateChanged(appBarLayout, OffsetState.EXPANDED)
                    }
                    currentState = OffsetState.EXPANDED
                }
                // Uses >= so an offset equal to the full scroll range already counts as collapsed.
                Math.abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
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

        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState)

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }
    }

    /* Companion (Launcher) */
    companion object Launcher {

        /**
         * Plain launch with no extras: not root, and up navigation uses handleUpFromSecondary.
         */
        internal fun launch(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * The extra makes checkRootIntent mark this activity as root.
         */
        internal fun launchAsRoot(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
            context.startActivity(intent)
        }

        /**
         * The extra makes up navigation just finish back to the caller.
         */
        internal fun launchFromPreviousMessage(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", true)
            context.startActivity(intent)
        }

        /**
         * The caller receives RESULT_OK through onActivityResult once showSentState runs.
         */
        internal fun launchForResult(context: Activity) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivityForResult(intent, ActivityRequests.requestCode())
        }
    }
}
