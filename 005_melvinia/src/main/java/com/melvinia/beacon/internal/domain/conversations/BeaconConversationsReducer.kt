/*
 * Turns conversation and login actions into view states and one-off events on two LiveData streams
 * that the UI observes. reduce dispatches each action. Showing messages runs on uiContext: it
 * pushes AskForEmail when nobody is logged in, otherwise Loading, then loads conversations and the
 * docs flag on ioContext and pushes either Conversations or Error. Login checks the email first
 * and then reuses the same loading path.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.store.Actions
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.ConversationsAction
import com.melvinia.beacon.internal.store.ConversationsViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * The coroutine contexts are constructor parameters that default to UI and CommonPool, so callers
 * can substitute other dispatchers.
 */
internal class BeaconConversationsReducer(
    private val datastore: BeaconDatastore,
    private val repository: InternalRepository,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> = stateStream

    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> = eventStream

    /**
     * postValue can be called from any thread, but if several values are posted before the main
     * thread runs, LiveData delivers only the latest one.
     */
    override fun pushState(viewState: BeaconViewState) {
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    override fun reduce(
        action: BeaconAction,
        previousState: BeaconViewState
    ) {
        // previousState is unused, and any other action type is ignored because this when is a
        // statement with no else.
        when (action) {
            is ConversationsAction.ShowMessages -> showPreviousMessages()
            is Actions.Login -> setLogin(action.email)
        }
    }

    private fun showPreviousMessages() {
        launch(uiContext) {
            try {
                // A logged-out user gets AskForEmail, and the coroutine ends before the repository
                // is touched.
                when (datastore.isLoggedIn) {
                    false -> {
                        pushState(ConversationsViewState.AskForEmail)
                        return@launch
                    }
                    true -> {
                        pushState(BeaconViewState.Loading)
                    }
                }


                // Both reads run on ioContext. An exception thrown there is rethrown by await and
                // turned into an Error state below.
                val task = async(ioContext) {
                    val messages = repository.getConversations()
                    val docsEnabled = datastore.docsEnabled
                    Pair(messages, docsEnabled)
                }

                val (messages, docsEnabled) = task.await()

                pushState(
                    ConversationsViewState.Conversations(
                        messages,
                        docsEnabled
                    )
                )
            } catch (e: Exception) {
                pushState(BeaconViewState.Error(e))
            }
        }
    }

    private fun setLogin(email: String) {
        when {
            // Blank is checked first, so an empty or whitespace-only email yields MissingEmail
            // rather than InvalidEmail.
            email.isBlank() -> {
                pushState(ConversationsViewState.MissingEmail)
            }
            email.isValidForEmail() -> {
                Beacon.login(email)
                // showPreviousMessages checks datastore.isLoggedIn again and pushes AskForEmail if
                // that flag is still false.
                showPreviousMessages()
            }
            else -> {
                pushState(ConversationsViewState.InvalidEmail)
            }
        }
    }
}
