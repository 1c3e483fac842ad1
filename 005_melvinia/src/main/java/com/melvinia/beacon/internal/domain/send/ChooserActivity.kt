/*
 * Shows a choice between sending a message and starting a chat, driven by the state that a
 * BeaconViewModel publishes. onCreate inflates the layout, wires the click handlers and then
 * observes the view model's state and event streams. A Loading state shows a spinner, ShowChooser
 * reveals the two options, and ShowMessage or Fallback skips the choice by opening the
 * send-message screen and closing the chooser. A RESULT_OK that comes back under the request code
 * from ActivityRequests is passed on to this activity's own caller through setResult.
 */
package com.melvinia.beacon.internal.domain.send

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconInjector
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.domain.ChooserViewModelFactory
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconState
import com.melvinia.beacon.internal.store.BeaconStateSubtype
import com.melvinia.beacon.internal.store.BeaconStoreActions
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.ui.R
import timber.log.Timber

internal class ChooserActivity : BeaconBaseActivity() {

    private val loading: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.hs_beacon_chooser_loading)
    }

    private val chooseMessage: View by lazy {
        findViewById<View>(R.id.beacon_choose_message)
    }

    private val chooseChat: View by lazy {
        findViewById<View>(R.id.beacon_choose_chat)
    }

    private val chooserContainer: View by lazy {
        findViewById<View>(R.id.hs_beacon_chooser_container)
    }

    private val chooseMessageImage: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_choose_message_image)
    }

    private val chooseChatImage: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_choose_chat_image)
    }

    private val chooseChatTitle: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_title)
    }

    private val chooseChatDescription: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_description)
    }

    private val chooseMessageTitle: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_title)
    }

    private val chooseMessageDescription: TextView by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_description)
    }

    private val touchOutsideContainer: View by lazy {
        findViewById<View>(R.id.touch_outside)
    }

    /**
     * Built on first access, which happens in onCreate; the factory is chosen for the CHOOSER
     * screen, and ViewModelProviders returns the same instance to this activity across
     * configuration changes.
     */
    private val viewModel: BeaconViewModel by lazy {
        val dependencies = BeaconInjector.getComponent(this)
        val factory = dependencies.viewModelFactory(ChooserViewModelFactory.Screen.CHOOSER)
        ViewModelProviders.of(this, factory).get(BeaconViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chooser)

        setupListeners()

        viewModel.state().observe(this, Observer { state ->
            if (state != null) handleState(state)
        })

        viewModel.events().observe(this, Observer { event ->
            if (event != null) handleEvent(event)
        })

        // Initialize is dispatched only on a first creation; after recreation, the observers
        // registered above receive the view model's current state instead.
        if (savedInstanceState == null) {
            viewModel.dispatch(BeaconStoreActions.Initialize)
        }
    }

    /**
     * Each title is reused as its image's content description, so a screen reader announces an
     * icon with the same words as the label beside it.
     */
    override fun updateTexts() {
        chooseChatTitle.text = strings().chatOptionTitle()
        chooseChatDescription.text = strings().chatOptionDescription()
        chooseChatImage.contentDescription = strings().chatOptionTitle()

        chooseMessageTitle.text = strings().messageOptionTitle()
        chooseMessageDescription.text = strings().messageOptionDescription()
        chooseMessageImage.contentDescription = strings().messageOptionTitle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("requestCode $requestCode, resultCode: $resultCode")

        // Only the shared request code is handled. A non-OK result leaves this activity's own
        // result unchanged, and super is called for every request code.
        if (requestCode == BeaconBaseActivity.ActivityRequests.requestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupListeners() {
        chooseChat.setOnClickListener {
            showChatComingSoon()
        }

        chooseMessage.setOnClickListener {
            openSendMessage()
        }

        // Colors and texts are applied before any state arrives, so the options are already styled
        // when the container is first shown.
        applyBeaconColor(chooseChatImage)
        applyBeaconColor(chooseMessageImage)
        updateTexts()

        // Finishing here never calls setResult, so the caller receives Android's default
        // RESULT_CANCELED.
        touchOutsideContainer.setOnClickListener {
            closeChooser()
        }
    }

    private fun closeChooser() {
        finish()
    }

    /**
     * when is used as a statement, so any state not listed falls through and leaves the views as
     * they are.
     */
    fun handleState(state: BeaconState) {
        when (state) {
            is BeaconState.Loading -> showLoading()
            is BeaconStateSubtype.ShowChooser -> showChooser()
            is BeaconStateSubtype.ShowMessage -> dismissAfterOpening()
            is BeaconState.Fallback -> dismissAfterOpening()
        }
    }

    private fun showLoading() {
        loading.show()
        chooserContainer.hide()
    }

    private fun showChooser() {
        loading.hide()
        chooserContainer.show()
    }

    /**
     * The send-message screen is launched first and the chooser is finished after it. The user
     * therefore lands directly on the message screen, and the chooser does not stay behind it.
     */
    private fun dismissAfterOpening() {
        openSendMessage()
        closeChooser()
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.start(this)
    }

    fun handleEvent(event: BeaconEvent) {}

    private fun showChatComingSoon() {
        Toast.makeText(this, "Chat coming soon", Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The caller's requestCode is what it later receives in onActivityResult.
         * overridePendingTransition(0, 0) turns off the enter animation, so the chooser appears
         * without a transition.
         */
        fun start(context: Activity, requestCode: Int) {
            val intent = Intent(context, ChooserActivity::class.java)
            context.startActivityForResult(intent, requestCode)
            context.overridePendingTransition(0, 0)
        }
    }
}
