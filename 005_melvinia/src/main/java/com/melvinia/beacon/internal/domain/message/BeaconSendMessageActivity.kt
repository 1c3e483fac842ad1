/*
 * Runs the screen for composing and sending a message: it observes a BeaconViewModel's view state
 * and one-off events, and shows exactly one of the loading, form, sent or error panels. onCreate
 * sets the layout, toolbar and listeners, and dispatches Started only on a fresh launch.
 * onPostCreate subscribes to the state and event streams, and handleState switches panels. While
 * the form is shown, each edit is sent back to the view model as a MessageAction, so the store
 * holds the current form contents. The collapsing toolbar is driven by OffsetChangedListener,
 * which turns scroll offsets into expanded, idle and collapsed transitions.
 */
package com.melvinia.beacon.internal.domain.message

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.koin.qualifier.ScreenQualifier
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconFormView
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.extensions.*
import com.melvinia.beacon.internal.model.AttachmentError
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationEffect
import com.melvinia.beacon.internal.store.MessageAction
import com.melvinia.beacon.internal.store.MessageState
import com.melvinia.beacon.internal.store.MissingFieldsState
import com.melvinia.beacon.internal.store.StoreInitializer
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSendMessageActivity : BeaconBaseActivity() {

    /**
     * start sets the root flag that closeIfRoot later reads; startForResult leaves it unset and
     * uses request code 1003, so that caller receives the RESULT_OK set in showSentState.
     */
    companion object Launcher {

        fun start(context: Context) {
            val activityIntent = Intent(context, BeaconSendMessageActivity::class.java)
            activityIntent.putExtra(
                "com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY",
                true
            )
            context.startActivity(activityIntent)
        }

        fun startForResult(context: Activity) {
            val activityIntent = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivityForResult(activityIntent, 1003)
        }
    }

    /**
     * Resolved through Koin with the SEND_MESSAGE screen qualifier, and created on first access
     * rather than at construction.
     */
    private val viewModel: BeaconViewModel by viewModel(named(ScreenQualifier.SEND_MESSAGE.name))

    /**
     * The views are looked up lazily and cached on first use, so none may be touched before
     * setContentView in onCreate, or the lookup would run against a missing layout.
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

    private val beaconSent by lazy {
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

    private val goToPreviousMessagesButton by lazy {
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
     * Runs at construction, before onCreate, so the store is set up before the view model is first
     * used.
     */
    init {
        StoreInitializer.init()
    }

    /**
     * The extra defaults to false, so screens launched through startForResult never reach
     * onLaunchedAsRoot.
     */
    private fun closeIfRoot() {
        if (intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)) {
            onLaunchedAsRoot()
        }
    }

    /**
     * Lets renderLoaded expand the toolbar only on the first Loaded state, so later renders do not
     * reopen a toolbar the user or the keyboard has collapsed.
     */
    private var toolbarExpanded: Boolean = false

    private fun setupListeners() {
        applyBeaconColors()
        updateTitle()

        // Showing the keyboard collapses the toolbar to free space for the form; hiding it leaves
        // the toolbar as it is.
        KeyboardVisibilityEvent.setEventListener(this, KeyboardVisibilityEventListener { visible ->
            if (visible) {
                setToolbarExpanded(false)
            }
        })

        beaconAgents.setGravity(Gravity.CENTER)

        // Finishing after opening the conversations list keeps Back from returning to this screen.
        goToPreviousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.start(this)
            finish()
        }
    }

    private fun applyBeaconColors() {
        expandedTitle.applyBeaconTextColour(beaconColour())
        toolbarHeader.applyBeaconTextColour(beaconColour())
        toolbarSubtitle.applyBeaconTextColour(beaconColour())
        collapsingToolbar.setCollapsedTitleTextColor(toolbarTextColor())

        collapsingToolbar.setBackgroundColor(toolbarBackgroundColor())
        appBarLayout.setBackgroundColor(toolbarBackgroundColor())
        collapsingToolbar.setContentScrimColor(toolbarBackgroundColor())

        goToPreviousMessagesButton.applyBeaconColor(beaconColour())
        goToPreviousMessagesButton.applyBeaconTextColour(beaconColour())
        beaconSentIcon.applyBeaconColorWhenOnLightBackground(beaconColour())

        window.statusBarColor = statusBarColor()
    }

    /**
     * Expanding makes the expanded content visible first. Collapsing only moves the app bar and
     * leaves visibility to the offset listener in setupToolbar.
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

    private fun showAttachmentError(attachmentError: AttachmentError) {
        // An error with no message shows nothing.
        attachmentError.message?.let {
            Snackbar.make(beaconForm, it, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun showMessageSnackbar(message: String) {
        // The form is shown first so the snackbar appears over it; the text goes through
        // stringResolver before display.
        showForm()
        Snackbar.make(footer(), stringResolver().resolveMessage(message), Snackbar.LENGTH_LONG).show()
    }

    private fun openAttachment(attachmentUri: Uri) {
        openFileFromUri(attachmentUri)
    }

    /**
     * Each show method hides every other panel, so exactly one of loading, form, sent and error is
     * visible.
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

    private fun renderLoaded(state: MessageState.Loaded) {
        showForm()

        // The guard flag is set before expanding, so repeated Loaded states skip this block.
        if (!toolbarExpanded) {
            toolbarExpanded = true
            setToolbarExpanded(true)
        }

        beaconAgents.renderAgentsOrPlaceholder(state.agents)

        // Every form edit calls back into one of the dispatch methods below, so the store follows
        // the form field by field. The penultimate flag is true for a visitor or a user who is not
        // logged in; the last is true only for a visitor.
        beaconForm.render(
            state,
            { attachment -> openAttachment(attachment.getOriginalUriAsUri()) },
            { attachmentState -> viewModel.dispatch(AttachmentAction.StateChanged(attachmentState)) },
            { dispatchEmailValue() },
            { dispatchNameValue() },
            { dispatchMessageValue() },
            { dispatchAttachmentsValue() },
            { field, value -> dispatchCustomField(field, value) },
            Beacon.datastore().isVisitor() || !Beacon.isLoggedIn(),
            Beacon.datastore().isVisitor()
        )

        // Field validity is read from the form right after it has been rendered with this state.
        // The submit callback only dispatches FormSubmit, and the store decides what happens next.
        beaconBottomBar.render(
            state.config.allowAttachments,
            state.uploadState == 3,
            beaconForm.areFieldsValid(),
            {
                viewModel.dispatch(MessageAction.FormSubmit)
            },
            { dispatchFormValues() }
        )

        renderMissingFields(state.missingFields)
    }

    /**
     * Sends the whole set of form values. It also serves as the retry action for a Failed state.
     */
    private fun dispatchFormValues() {
        viewModel.dispatch(MessageAction.FormValues(beaconForm.formFieldValues()))
    }

    /**
     * Each single-field dispatcher reads the full form values and forwards only its own field.
     */
    private fun dispatchEmailValue() {
        viewModel.dispatch(MessageAction.EmailChanged(beaconForm.formFieldValues().email))
    }

    private fun dispatchNameValue() {
        viewModel.dispatch(MessageAction.NameChanged(beaconForm.formFieldValues().name))
    }

    private fun dispatchMessageValue() {
        viewModel.dispatch(MessageAction.MessageChanged(beaconForm.formFieldValues().message))
    }

    private fun dispatchAttachmentsValue() {
        viewModel.dispatch(MessageAction.AttachmentsChanged(beaconForm.formFieldValues().attachments))
    }

    private fun dispatchCustomField(beaconCustomField: BeaconCustomField, beaconCustomFieldValue: BeaconCustomFieldValue) {
        viewModel.dispatch(MessageAction.CustomFieldChanged(beaconCustomField, beaconCustomFieldValue))
    }

    /**
     * Collapses the app bar and restores its layout before the sent panel is shown, then reports
     * RESULT_OK to any caller that started this screen for a result.
     */
    private fun showSentState() {
        with(appBarLayout) {
            collapse()
            resetToolbarLayout()
        }

        beaconSent.hideKeyboard()
        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()

        // send result code to indicate the message was sent
        setResult(Activity.RESULT_OK)
    }

    /**
     * Copied into the collapsing toolbar's scroll flags in resetToolbarLayout; a value of 0 means
     * the toolbar does not scroll with the content.
     */
    private var scrollFlags: Int = 0

    private fun resetToolbarLayout() {
        (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).apply {
            scrollFlags = this@BeaconSendMessageActivity.scrollFlags
            // Falls back to the toolbar height dimension when toolbar() returns null.
            height = toolbar()?.height ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)

            // Assigning the params back applies the changed flags and height to the view.
            collapsingToolbar.layoutParams = this
        }
    }

    private fun renderMissingFields(missingFields: MissingFieldsState) {
        beaconForm.renderMissingFields(missingFields)
    }

    /**
     * Hides the other panels and hands both the error and the retry action to the message view
     * through setError.
     */
    private fun showError(error: ViewState.ErrorState, retry: (() -> Unit)?) {
        beaconForm.hideKeyboard()

        beaconSent.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()
        beaconMessage.setError(error, retry)
    }

    private fun showErrorSnackbar() {
        val message = stringResolver().genericErrorText()
        Snackbar.make(beaconForm, message, Snackbar.LENGTH_LONG).show()
    }

    private fun setupToolbar(title: String) {
        // Expanded and idle states both show the header, subtitle and agents; only a full collapse
        // swaps them for the plain title.
        appBarLayout.addOnOffsetChangedListener(object : OffsetChangedListener() {
            override fun onOffsetStateChanged(appBarLayout: AppBarLayout, state: OffsetChangedListener.OffsetState) {
                when (state) {
                    OffsetChangedListener.OffsetState.EXPANDED, OffsetChangedListener.OffsetState.IDLE -> showExpandedContent()
                    OffsetChangedListener.OffsetState.COLLAPSED -> setCollapsedTitle(title)
                }
            }
        })

        collapsingToolbar.title = title
        setSupportActionBar(toolbar())
    }

    private fun showExpandedContent() {
        // A single space blanks the collapsing title while the expanded header carries the text.
        collapsingToolbar.title = " "
        toolbarHeader.visibility = View.VISIBLE
        toolbarSubtitle.visibility = View.VISIBLE
        beaconAgents.visibility = View.VISIBLE
    }

    private fun setCollapsedTitle(title: String) {
        collapsingToolbar.title = title
        toolbarHeader.visibility = View.INVISIBLE
        toolbarSubtitle.visibility = View.INVISIBLE
        beaconAgents.visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupToolbar and the listeners touch the lazy views.
        setContentView(R.layout.hs_beacon_activity_send_message)

        setupToolbar(stringResolver().sendMessageTitle())
        setupBaseViews()

        setupListeners()
        closeIfRoot()

        // Started is sent only on a fresh launch. After recreation the view model keeps its state
        // and the observers re-render it.
        if (savedInstanceState == null) {
            viewModel.dispatch(MessageAction.Started)
        }
    }

    override fun onPause() {
        // Dispatches the current form values before pausing so the store keeps what was typed.
        viewModel.dispatch(MessageAction.Paused(beaconForm.formFieldValues()))
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    override fun updateTitle() {
        title = stringResolver().sendMessageTitle()

        toolbarHeader.text = stringResolver().toolbarHeaderText()
        toolbarSubtitle.text = stringResolver().toolbarSubtitleText()
        expandedTitle.text = stringResolver().sendMessageTitle()
        goToPreviousMessagesButton.text = stringResolver().previousMessagesText()
        beaconSentTitle.text = stringResolver().messageSentTitle()
        // The description is built from three resolved strings joined by single spaces.
        beaconSentDescription.text =
            "${stringResolver().messageSentDescriptionStart()} ${stringResolver().messageSentDescriptionMiddle()} ${stringResolver().previousMessagesText()}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 1009 that carries a data URI adds an
        // attachment. ActivityResultHandled is dispatched for every result, whatever its code.
        if ((requestCode == 1009) && (resultCode == Activity.RESULT_OK)) {
            data.getDataUri()?.let {
                viewModel.dispatch(MessageAction.AttachmentAdded(it))
            }
        }

        viewModel.dispatch(MessageAction.ActivityResultHandled)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Both observers are bound to this activity's lifecycle, and null emissions are skipped.
        viewModel.getViewState().observe(this, Observer { state ->
            state?.let { handleState(state) }
        })

        viewModel.getEvents().observe(this, Observer { event ->
            event?.let { handleEvent(event) }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes through handleUpFromSecondary and the close item through closeBeacon, and both
        // report the item as handled.
        return when (item.itemId) {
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
    }

    /**
     * Events are one-off actions, kept apart from the view state that handleState renders.
     */
    fun handleEvent(event: ViewEvent) {
        when (event) {
            is ViewEvent.OpenFileSelector -> openFileSelector()
            is ViewEvent.AttachmentFailed -> showAttachmentError(event.error)
        }
    }

    /**
     * Failed and Retry are both passed to showError, so they are ErrorState subtypes and must be
     * matched before the generic ErrorState branch, which would otherwise take them. Failed
     * retries by resending the form values and Retry dispatches Reload. A state that matches no
     * branch changes nothing.
     */
    fun handleState(state: ViewState) {
        when (state) {
            is ViewState.LoadingState -> showLoading()
            is MessageState.Loaded -> renderLoaded(state)
            is MessageState.Sent -> showSentState()
            is MessageState.Failed -> showError(state, { dispatchFormValues() })
            is MessageState.Retry -> showError(state, { viewModel.dispatch(MessageAction.Reload) })
            is ConversationEffect.ShowError -> showErrorSnackbar()
            is MessageState.Message -> showMessageSnackbar(state.message)
            is ViewState.ErrorState -> showError(state, null)
        }
    }

    /**
     * Reduces the app bar's continuous offset to three states and calls onOffsetStateChanged only
     * when the state changes. For example, with totalScrollRange 200, offset 0 gives EXPANDED,
     * offset -50 gives IDLE and offset -200 gives COLLAPSED. Scrolling from -50 to -120 fires
     * nothing because both offsets are IDLE.
     */
    abstract class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts as IDLE, so the first intermediate offset fires no callback, while a first offset
         * of 0 fires EXPANDED.
         */
        private var state: OffsetState = OffsetState.IDLE

        override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
            state = when {
                offset == 0 -> {
                    if (state != OffsetState.EXPANDED) {
                        onOffsetStateChanged(appBarLayout, OffsetState.EXPANDED)
                    }
                    OffsetState.EXPANDED
                }
                // The absolute value is compared because the app bar reports collapsing as
                // negative offsets, and a value at or beyond the range counts as collapsed.
                abs(offset) >= appBarLayout.totalScrollRange -> {
                    if (state != OffsetState.COLLAPSED) {
                        onOffsetStateChanged(appBarLayout, OffsetState.COLLAPSED)
                    }
                    OffsetState.COLLAPSED
                }
                else -> {
                    if (state != OffsetState.IDLE) {
                        onOffsetStateChanged(appBarLayout, OffsetState.IDLE)
                    }
                    OffsetState.IDLE
                }
            }
        }

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        /**
         * Called once per transition with the state just entered, before the stored state is
         * updated.
         */
        abstract fun onOffsetStateChanged(
            appBarLayout: AppBarLayout,
            state: OffsetState
        )
    }
}
