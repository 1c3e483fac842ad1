/*
 * Runs the chat screen: on create it sets the layout and toolbar, then sends InitialAction to a
 * BeaconViewModel built for the CHAT screen. Agents states fill the toolbar avatar views, other
 * states and all events are ignored, and the close menu item calls finishAndKill.
 */
package com.melvinia.beacon.internal.domain.chat

import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.internal.common.BeaconRootActivity
import com.melvinia.beacon.internal.common.widget.BeaconImageView
import com.melvinia.beacon.internal.domain.ViewModelFactory
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.SendChatAction.InitialAction
import com.melvinia.beacon.internal.store.SendChatViewState.Agents
import com.melvinia.beacon.ui.R

internal class BeaconChatActivity : BeaconRootActivity() {

	/**
	 * Built lazily on first use in onCreate; ViewModelProviders ties the instance to this
	 * activity, so it survives configuration changes.
	 */
	private val viewModel: BeaconViewModel by lazy {
		val factory = ViewModelFactory(ViewModelFactory.Screen.CHAT)
		val viewModelProvider: ViewModelProvider = ViewModelProviders.of(this, factory)
		viewModelProvider.get(BeaconViewModel::class.java)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_beacon_chat)
		bindAsSecondary()
		setupCollapsibleToolbar(R.string.chat_toolbar_title)
		// Sent only after setContentView, so the avatar layout exists when states render.
		viewModel.interpret(InitialAction)
	}

	override fun reactTo(event: BeaconEvent) {
		// Nothing.
	}

	override fun render(state: BeaconViewState) {
		// Any state other than Agents falls through and changes nothing.
		when (state) {
			is Agents -> renderAvatars(state)
		}
	}

	fun renderAvatars(state: Agents) {
		val avatarsLayout = findViewById<LinearLayout>(R.id.toolbar_images_layout)

		// Needs at least as many BeaconImageView children as images; with two images, children 0
		// and 1 show and the rest keep their visibility.
		for (index in 0 until state.images.size) {
			val agent = state.images[index]
			val imageView = avatarsLayout.getChildAt(index) as BeaconImageView
			imageView.render(agent.initials, agent.image)
			imageView.visibility = View.VISIBLE
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.beacon_quit, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.menu_close) {
			// super still runs afterwards, whatever item was chosen.
			finishAndKill()
		}
		return super.onOptionsItemSelected(item)
	}

}
