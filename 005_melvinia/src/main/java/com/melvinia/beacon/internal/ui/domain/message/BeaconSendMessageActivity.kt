/*
 * Runs the screen where a user writes and sends a message, acting as a view over a state view
 * model. onCreate sets the layout, builds the toolbar, applies colours and text, and asks for the
 * first load only on a fresh start. onPostCreate subscribes to the model's state and event
 * streams, which go to renderState and handleEvent. Each of those shows one of four views:
 * loading, form, sent or error. Form edits, submits, attachment results and draft saves go back to
 * the model as actions. ToolbarOffsetListener turns app bar scroll offsets into three states and
 * reports only changes, and setupToolbar uses them to switch the header content.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.sdk.common.di.ViewModelKey
import com.melvinia.beacon.sdk.common.store.BeaconErrors
import com.melvinia.beacon.sdk.common.store.BeaconErrors.ErrorState
import com.melvinia.beacon.sdk.common.store.BeaconErrors.LoadingState
import com.melvinia.beacon.sdk.common.store.BeaconEvent
import com.melvinia.beacon.sdk.common.store.StateViewModel
import com.melvinia.beacon.sdk.domain.message.AttachmentAction
import com.melvinia.beacon.sdk.domain.message.AttachmentErrorEvent
import com.melvinia.beacon.sdk.domain.message.GenericState.NetworkFailureState
import com.melvinia.beacon.sdk.domain.message.MessageAction
import com.melvinia.beacon.sdk.domain.message.MissingFields
import com.melvinia.beacon.sdk.domain.message.OpenFileSelectorEvent
import com.melvinia.beacon.sdk.domain.message.SendMessageInitializer
import com.melvinia.beacon.sdk.domain.message.SendMessageState.FormState
import com.melvinia.beacon.sdk.domain.message.SendMessageState.MessageErrorState
import com.melvinia.beacon.sdk.domain.message.SendMessageState.RetryErrorState
import com.melvinia.beacon.sdk.domain.message.SendMessageState.SentState
import com.melvinia.beacon.sdk.domain.message.SendMessageState.SubmitErrorState
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconFormView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.collapse
import com.melvinia.beacon.internal.ui.extensions.expand
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.inject
import org.koin.core.qualifier.named

@Suppress("LeakingThis", "MagicNumber")
internal class BeaconSendMessageActivity : BeaconBaseActivity() {
    /**
     * Resolved by Koin under the SEND_MESSAGE key name. Every user action goes out through its
     * dispatch, and everything drawn on screen comes from its state() and events() streams.
     */
    private val viewModel: StateViewModel by viewModel(named(ViewModelKey.SEND_MESSAGE.name))
    /**
     * Read only for isVisitor, which decides whether the message field of the form is editable.
     */
    private val datastore: BeaconDatastore by inject()
    /**
     * These views are looked up lazily, so each must first be read after setContentView in
     * onCreate. Reading them earlier would search a layout that has not been inflated yet.
     */
    private val beaconBottomBar: BeaconComposerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar)
    }
    private val beaconAgents: BeaconAgentsView by lazy { findViewById<BeaconAgentsView>(R.id.beacon_messages_agents) }
    private val beaconForm: BeaconFormView by lazy { findViewById<BeaconFormView>(R.id.beacon_message_form) }
    private val beaconSent: View by lazy { findViewById<View>(R.id.beacon_message_sent_container) }
    private val beaconSentTitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_sent_title) }
    private val beaconSentDescription: TextView by lazy {
        findViewById<TextView>(R.id.beacon_message_sent_description)
    }
    private val beaconSentIcon: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_sent_icon) }
    private val goToPreviousMessagesButton: Button by lazy {
        findViewById<Button>(R.id.message_action_sent_previous_messages)
    }
    private val beaconLoading: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val beaconMessage: BeaconMessageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }
    private val appBarLayout: AppBarLayout by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
    private val collapsingToolbar: CollapsingToolbarLayout by lazy {
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
    }
    private val toolbarExpandedContent: View by lazy {
        findViewById<View>(R.id.toolbar_expanded_content)
    }
    private val expandedTitle: TextView by lazy { findViewById<TextView>(R.id.toolbar_expanded_title) }
    private val toolbarHeader: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1) }
    private val toolbarSubtitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2) }
    /**
     * Makes sure the toolbar is expanded on the first FormState only. Later form states leave the
     * app bar where the user scrolled it.
     */
    private var agentsRendered = false
    /**
     * This stays 0 in this class. updateToolbarHeight copies it onto the collapsing toolbar after
     * a send, which clears that toolbar's scroll flags.
     */
    private var scrollFlags: Int = 0

    /**
     * Runs at construction, before onCreate. The view model delegate has not been resolved yet at
     * this point.
     */
    init {
        SendMessageInitializer.initialize()
    }

    /**
     * Only launch() puts this extra. An instance started through launchForResult is therefore
     * never made the root activity.
     */
    private fun handleRootIntent() {
        if (intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)) {
            setAsRootActivity()
        }
    }

    private fun setupListeners() {
        applyThemeColours()
        updateTitle()
        // Showing the keyboard collapses the app bar. Hiding the keyboard does nothing, so the bar
        // stays collapsed until it is scrolled or expanded again.
        KeyboardVisibilityEvent.setEventListener(
            this,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isVisible: Boolean) {
                    if (isVisible) {
                        setToolbarExpanded(false)
                    }
                }
            }
        )

        with(beaconAgents) {
            gravity = Gravity.CENTER
        }

        // Shown on the sent screen. It opens the conversations list and then finishes, so going
        // back does not return to the sent confirmation.
        with(goToPreviousMessagesButton) {
            setOnClickListener {
                BeaconConversationsActivity.launch(this@BeaconSendMessageActivity)
                finish()
            }
        }
    }

    private fun applyThemeColours() {

        with(expandedTitle) {
            applyBeaconTextColour(beaconColours())
        }
        with(toolbarHeader) {
            applyBeaconTextColour(beaconColours())
        }
        with(toolbarSubtitle) {
            applyBeaconTextColour(beaconColours())
        }

        // Background and content scrim both use the primary colour, so the bar keeps the same
        // colour whether it is expanded, collapsing or collapsed.
        with(collapsingToolbar) {
            setCollapsedTitleTextColor(titleColour())
            setBackgroundColor(primaryColour())
        }
        with(appBarLayout) {
            setBackgroundColor(primaryColour())
        }
        with(collapsingToolbar) {
            setContentScrimColor(primaryColour())
        }

        with(goToPreviousMessagesButton) {
            applyBeaconColor(beaconColours())
            applyBeaconTextColour(beaconColours())
        }

        beaconSentIcon.applyBeaconColorWhenOnLightBackground(beaconColours())

        window.statusBarColor = statusBarColour()
    }

    /**
     * Expanding first shows the expanded content and title, then expands the bar. Collapsing hides
     * nothing itself; the header pieces are switched by the offset listener from setupToolbar.
     */
    private fun setToolbarExpanded(isExpanded: Boolean) {
        if (isExpanded) {
            toolbarExpandedContent.show()
            expandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    private fun showAttachmentError(attachmentError: AttachmentError) {
        // An AttachmentError with a null message is dropped without any feedback.
        attachmentError.message?.let { beaconForm.snack(it) }
    }

    private fun showErrorMessage(error: String) {
        // Switches back to the form before the snackbar appears, so the error shows over the
        // fields the user can correct.
        showForm()
        snackbarAnchor().snack(strings().formatError(error))
    }

    private fun openAttachment(uri: Uri) {
        this.openFileFromUri(uri)
    }

    /**
     * Hides the keyboard first, then leaves only the loading view visible, with the bottom bar
     * hidden so nothing can be submitted twice.
     */
    private fun showLoading() {
        beaconLoading.hideKeyboard()
        beaconSent.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    private fun showForm() {
        beaconSent.hide()
        beaconLoading.hide()
        beaconMessage.hide()
        beaconForm.show()
        beaconBottomBar.show()
    }

    /**
     * Called for every FormState, not only the first. Agents, the form and the bottom bar are
     * redrawn each time, and all callbacks are bound again.
     */
    private fun renderFormState(state: FormState) {
        showForm()
        if (!agentsRendered) {
            agentsRendered = true
            setToolbarExpanded(true)
        }
        beaconAgents.renderAgentsOrPlaceholder(state.agents)
        beaconForm.render(
            state = state,
            onAttachmentClick = { attachment -> openAttachment(attachment.getOriginalUriAsUri()) },
            onAttachmentStateChange = { attachmentState ->
                viewModel.dispatch(
                    AttachmentAction.AttachmentStateChanged(attachmentState)
                )
            },
            onChatMessageChange = { dispatchMessageChanged() },
            onSubjectChange = { dispatchSubjectChanged() },
            onPhoneChange = { dispatchPhoneChanged() },
            onEmailChange = { dispatchEmailChanged() },
            onCustomFieldChange = { field, value -> dispatchCustomFieldChange(field, value) },
            allowEditableMessage = datastore.isVisitor()
        )
        // This must come after beaconForm.render, because isValid reads the form just rendered.
        // isLoading is true only when status equals 3; for example, status 3 gives true and status
        // 2 gives false.
        beaconBottomBar.render(
            showAttachments = state.beaconConfig.allowAttachments,
            isLoading = state.status == 3,
            isValid = beaconForm.areFieldsValid(),
            onAttachmentClick = { viewModel.dispatch(MessageAction.AttachmentClickAction) },
            onSubmitClick = { submitForm() }
        )

        renderMissingFields(missingFields = state.missingFields)
    }

    private fun submitForm() {
        // Sends a snapshot of every field value taken at click time. The same method is reused as
        // the retry callback for SubmitErrorState.
        viewModel.dispatch(MessageAction.SubmitFormAction(beaconForm.formFieldValues()))
    }

    private fun dispatchMessageChanged() {
        // Each change dispatcher reads the whole form but sends only its own field to the model.
        viewModel.dispatch(MessageAction.MessageChangedAction(beaconForm.formFieldValues().message))
    }

    private fun dispatchSubjectChanged() {
        viewModel.dispatch(MessageAction.SubjectChangedAction(beaconForm.formFieldValues().subject))
    }

    private fun dispatchPhoneChanged() {
        viewModel.dispatch(MessageAction.PhoneChangedAction(beaconForm.formFieldValues().phone))
    }

    private fun dispatchEmailChanged() {
        viewModel.dispatch(MessageAction.EmailChangedAction(beaconForm.formFieldValues().email))
    }

    private fun dispatchCustomFieldChange(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        viewModel.dispatch(MessageAction.CustomFieldChangeAction(field, value))
    }

    /**
     * Collapses the bar and fixes its height before showing the confirmation. RESULT_OK is set
     * here, so a caller that used launchForResult receives OK once a message is sent.
     */
    private fun showSent() {
        appBarLayout.collapse()
        updateToolbarHeight()

        beaconSent.hideKeyboard()
        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()
        setResult(Activity.RESULT_OK)
    }

    private fun updateToolbarHeight() {
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = scrollFlags
        // Uses the toolbar's current height, or the hs_beacon_toolbar_height dimension when
        // toolbar() returns null. For example, a toolbar measured at 168 pixels makes the
        // collapsing toolbar exactly 168 pixels tall.
        params.height = toolbar()?.height
            ?: resources.getDimensionPixelSize(
                R.dimen.hs_beacon_toolbar_height
            )
        collapsingToolbar.layoutParams = params
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        beaconForm.renderMissingFields(missingFields)
    }

    /**
     * The error view gets the retry callback as given. A null callback, as with a plain
     * ErrorState, gives it no retry action.
     */
    private fun showErrorState(errorState: ErrorState, onRetry: (() -> Unit)?) {
        beaconForm.hideKeyboard()
        beaconSent.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()
        beaconMessage.setError(errorState, onRetry)
    }

    /**
     * Leaves whatever view is current in place and only shows a snackbar over the form.
     */
    private fun showGenericError() {
        beaconForm.snack(strings().networkError())
    }

    private fun setupToolbar(title: String) {
        // The listener starts in IDLE, so the first offset it sees at 0 reports EXPANDED and hides
        // the plain title.
        appBarLayout.addOnOffsetChangedListener(object : ToolbarOffsetListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState) {
                when (state) {
                    // Only the expanded position shows the header, subtitle and agents. The
                    // collapsed and in-between IDLE states fall back to the plain title.
                    OffsetState.EXPANDED -> showToolbarDetails()
                    OffsetState.COLLAPSED, OffsetState.IDLE -> showTitleOnly(title)
                }
            }
        })
        collapsingToolbar.title = title
        setSupportActionBar(toolbar())
    }

    private fun showToolbarDetails() {
        // While the expanded header is visible, the collapsing title is blanked with a space so it
        // does not overlap the header text.
        collapsingToolbar.title = " "
        toolbarHeader.visibility = View.VISIBLE
        toolbarSubtitle.visibility = View.VISIBLE
        beaconAgents.visibility = View.VISIBLE
    }

    private fun showTitleOnly(title: String) {
        collapsingToolbar.title = title
        // These are made INVISIBLE rather than GONE. They keep their space, so the layout does not
        // shift while the bar scrolls.
        toolbarHeader.visibility = View.INVISIBLE
        toolbarSubtitle.visibility = View.INVISIBLE
        beaconAgents.visibility = View.INVISIBLE
    }

    // region ◾◾ Android Lifecycle ◾◾

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupToolbar(strings().messageTitle())
        initToolbar()
        setupListeners()
        handleRootIntent()

        // Loads only on a fresh start. After recreation, the view model keeps its state, and the
        // observers in onPostCreate receive it again.
        if (savedInstanceState == null) {
            viewModel.dispatch(MessageAction.LoadAction)
        }
    }

    override fun onPause() {
        val values = beaconForm.formFieldValues()
        // Saves the current field values as a draft each time the activity pauses, for example
        // while the file picker is open. This happens before super.onPause.
        viewModel.dispatch(MessageAction.SaveDraftAction(values))
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    override fun updateTitle() {
        setTitle(strings().messageTitle())
        toolbarHeader.text = strings().messageHeader()
        toolbarSubtitle.text = strings().messageSubheader()
        expandedTitle.text = strings().messageTitle()
        goToPreviousMessagesButton.text = strings().previousMessages()
        beaconSentTitle.text = strings().messageSentTitle()
        // Joins three strings with single spaces. For example, "A", "B" and "C" give "A B C",
        // where the last part is the same previousMessages text shown on the button.
        beaconSentDescription.text = strings().messageSentDescriptionStart() +
            " " +
            strings().messageSentDescriptionMiddle() +
            " " +
            strings().previousMessages()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 1009 with RESULT_OK yields a URI, and getDataUri may still give null.
        // Every other code, and any cancelled result, gives null.
        val attachmentUri = when (requestCode) {
            1009 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data.getDataUri()
                    }
                    else -> null
                }
            }
            else -> null
        }

        attachmentUri?.let {
            viewModel.dispatch(MessageAction.AttachmentResultAction(it))
        }

        // Dispatched for every result, including cancellations and other request codes. It always
        // follows the AttachmentResultAction when there is one.
        viewModel.dispatch(MessageAction.AttachmentDismissAction)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Subscribed here, after onCreate has built every view the renderers touch. Null states
        // and events are ignored.
        viewModel.state().observe(
            this,
            Observer<BeaconErrors> { state ->
                state?.let { renderState(it) }
            }
        )

        viewModel.events().observe(
            this,
            Observer { event: BeaconEvent? ->
                event?.let { handleEvent(it) }
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The Up button goes through handleUpFromSecondary, and the close item shuts the whole beacon.
     * Both consume the event; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                closeBeacon()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    // endregion

    companion object Launcher {
        /**
         * Marks the new activity as root through the extra read in handleRootIntent.
         */
        fun launch(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
            context.startActivity(intent)
        }

        /**
         * Starts with request code 1003 and no root extra. showSent sets RESULT_OK for the caller.
         */
        fun launchForResult(context: Activity) {
            context.startActivityForResult(
                Intent(context, BeaconSendMessageActivity::class.java),
                1003
            )
        }
    }

    /**
     * Any event other than these two does nothing here.
     */
    fun handleEvent(event: BeaconEvent) {
        when (event) {
            is OpenFileSelectorEvent -> openFileSelector()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    /**
     * Branches are checked from top to bottom. SubmitErrorState and RetryErrorState are passed to
     * showErrorState, so they are ErrorStates, and the general ErrorState branch catches only
     * ErrorStates not matched above.
     */
    fun renderState(state: BeaconErrors) {
        when (state) {
            is LoadingState -> showLoading()
            is FormState -> renderFormState(state)
            is SentState -> showSent()
            is SubmitErrorState -> showErrorState(state) { submitForm() }
            is RetryErrorState -> showErrorState(state) {
                viewModel.dispatch(
                    MessageAction.RetryAction
                )
            }
            is NetworkFailureState -> showGenericError()
            is MessageErrorState -> showErrorMessage(state.error)
            is ErrorState -> showErrorState(state, null)
        }
    }

    /**
     * Turns raw vertical offsets into EXPANDED, COLLAPSED or IDLE. onStateChanged is called only
     * when the state differs from the last one.
     */
    abstract class ToolbarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        /**
         * Starts as IDLE, so a first offset part-way through the scroll produces no callback,
         * while a first offset of 0 reports EXPANDED.
         */
        private var currentState = OffsetState.IDLE

        /**
         * For example, with totalScrollRange 200: offset 0 gives EXPANDED, -200 or lower gives
         * COLLAPSED, and -120 gives IDLE. A second -120 in a row triggers no callback.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            if (verticalOffset == 0) {
                if (currentState != OffsetState.EXPANDED) {
                    onStateChanged(appBarLayout, OffsetState.EXPANDED)
                }
                currentState = OffsetState.EXPANDED
            } else if (abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                if (currentState != OffsetState.COLLAPSED) {
                    onStateChanged(appBarLayout, OffsetState.COLLAPSED)
                }
                currentState = OffsetState.COLLAPSED
            } else {
                if (currentState != OffsetState.IDLE) {
                    onStateChanged(appBarLayout, OffsetState.IDLE)
                }
                currentState = OffsetState.IDLE
            }
        }

        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState)
    }
}
