/*
 * Shows a choice between starting a chat and sending a message, and its layout follows the states
 * of a view model. A loading state hides the options behind a spinner, and Visible shows them.
 * Selected and ErrorState both skip the choice and open the message screen. An intent flag marks
 * the activity as root. A root activity stays open after it navigates or when the user taps
 * outside the container, while a non-root one finishes. Initialize is dispatched only on a fresh
 * creation, not after recreation.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.melvinia.beacon.core.chat.chooser.ChooserAction
import com.melvinia.beacon.core.chat.chooser.ChooserState
import com.melvinia.beacon.core.common.store.BeaconEvent
import com.melvinia.beacon.core.common.store.StateViewModel
import com.melvinia.beacon.core.common.store.ViewState
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ChooserActivity : BeaconBaseActivity() {

    /**
     * Koin resolves the StateViewModel bound under the "CHOOSER_SCREEN" qualifier, so the screen
     * depends on that module being registered.
     */
    private val viewModel: StateViewModel by viewModel(named("CHOOSER_SCREEN"))
    /**
     * These lazy lookups run on first access, so nothing may read them before setContentView in
     * onCreate.
     */
    private val loading by lazy { findViewById<BeaconLoadingView>(R.id.hs_beacon_chooser_loading) }
    private val chooseMessage by lazy { findViewById<View>(R.id.beacon_choose_message) }
    private val chooseChat by lazy { findViewById<View>(R.id.beacon_choose_chat) }
    private val chooserContainer by lazy { findViewById<View>(R.id.hs_beacon_chooser_container) }
    private val chooseMessageImage by lazy { findViewById<ImageView>(R.id.beacon_choose_message_image) }
    private val chooseChatImage by lazy { findViewById<ImageView>(R.id.beacon_choose_chat_image) }
    private val chooseChatTitle by lazy { findViewById<TextView>(R.id.beacon_choose_chat_title) }
    private val chooseChatDescription by lazy { findViewById<TextView>(R.id.beacon_choose_chat_description) }
    private val chooseMessageTitle by lazy { findViewById<TextView>(R.id.beacon_choose_message_title) }
    private val chooseMessageDescription by lazy { findViewById<TextView>(R.id.beacon_choose_message_description) }
    private val touchOutsideContainer by lazy { findViewById<View>(R.id.touch_outside) }

    //region Initialization
    private fun isRootActivity(): Boolean {
        // The flag is written by start; when it is absent the result is false, so the activity
        // behaves as non-root.
        return intent.getBooleanExtra("com.melvinia.beacon.uiCHOOSER_ACTIVITY_IS_ROOT_KEY", false)
    }

    private fun bindListeners() {
        chooseChat.setOnClickListener { openChatAndFinish() }
        // The message tile launches the message screen without calling finishIfNotRoot, unlike the
        // chat tile, so this activity stays in the back stack.
        chooseMessage.setOnClickListener { openMessage() }
        chooseChatImage applyBeaconColor beaconColor()
        chooseMessageImage applyBeaconColor beaconColor()
        // The titles and descriptions are filled here, before any state is rendered.
        updateViews()
        touchOutsideContainer.setOnClickListener { finishIfNotRoot() }
    }

    private fun finishIfNotRoot(){
        // For example, with start(activity, false), tapping the chat tile starts ChatActivity and
        // then finishes this activity. With isRoot true it stays open.
        if (!isRootActivity()) {
            finish()
        }
    }
    //endregion

    //region UI
    private fun showLoading() {
        // The spinner and the container are toggled as a pair, so only one of them is visible at a
        // time.
        loading.show()
        chooserContainer.hide()
    }

    private fun hideLoading() {
        loading.hide()
        chooserContainer.show()
    }
    //endregion

    //region Navigation
    private fun openMessageAndFinish() {
        openMessage()
        finishIfNotRoot()
    }

    private fun openMessage() {
       BeaconSendMessageActivity.Launcher.start(this)
    }

    private fun openChatAndFinish() {
        ChatActivity.Launcher.start(this)
        finishIfNotRoot()
    }
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_chooser)
        bindListeners()

        // Null values are skipped. After recreation, LiveData delivers the latest state to the new
        // observer.
        viewModel.stateLiveData().observe(this, Observer { it?.let { renderState(it) } })
        viewModel.eventLiveData().observe(this, Observer { it?.let { renderEvent(it) } })

        // After a configuration change, the retained view model already holds its state, so
        // Initialize is not sent again.
        if (savedInstanceState == null) {
            viewModel dispatch ChooserAction.Initialize
        }
    }

    override fun updateViews() {
        chooseChatTitle.text = beaconViewModel.chatTitle()
        chooseChatDescription.text = beaconViewModel.chatDescription()
        chooseChatImage.contentDescription = beaconViewModel.chatTitle()

        chooseMessageTitle.text = beaconViewModel.messageTitle()
        chooseMessageDescription.text = beaconViewModel.messageDescription()
        chooseMessageImage.contentDescription = beaconViewModel.messageTitle()
    }
    //endregion

    //region State & Event change handling
    fun renderState(state: ViewState) {
        // This when is a statement, so any other ViewState is ignored. ErrorState falls back to
        // the same path as Selected.
        when (state) {
            is ViewState.LoadingState -> showLoading()
            is ChooserState.Visible -> hideLoading()
            is ChooserState.Selected -> openMessageAndFinish()
            is ViewState.ErrorState -> openMessageAndFinish()
        }
    }

    /**
     * Events are observed, but every event is currently dropped.
     */
    fun renderEvent(event: BeaconEvent) {
    }
    //endregion

    companion object {

        fun start(activity: Activity, isRoot: Boolean) {
            val intent = Intent(activity, ChooserActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiCHOOSER_ACTIVITY_IS_ROOT_KEY", isRoot)
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing ChooserActivity in
            // the task instead of stacking a second one. overridePendingTransition(0, 0)
            // suppresses the transition animation.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }
    }
}
