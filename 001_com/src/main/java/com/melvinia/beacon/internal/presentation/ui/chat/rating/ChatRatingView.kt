/*
 * Drives the post-chat rating panel inside the chat screen's MotionLayout and wires it to an MVI
 * view model. Clicks, text edits and keyboard changes become ChatRatingAction values sent to the
 * reducer. Each rendered ChatRatingViewState refreshes icons, agent info and feedback widgets, and
 * its statusUpdate picks a MotionLayout state to animate to. While the rating animates, a scroll
 * listener and a layout listener keep the chat history in place, and a transition listener toggles
 * the feedback edit field and the keyboard. When a CloseRatingEffect arrives, the view removes
 * these listeners and posts the RatingOutput to stateEvents for the host to observe.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.core.util.exhaustive
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.applyStyle
import com.melvinia.beacon.internal.presentation.extensions.ui.clearEditFocus
import com.melvinia.beacon.internal.presentation.extensions.ui.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.ui.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.ui.hideSoftKeyboard
import com.melvinia.beacon.internal.presentation.extensions.ui.isActive
import com.melvinia.beacon.internal.presentation.extensions.ui.onTextChanged
import com.melvinia.beacon.internal.presentation.extensions.ui.requestEditFocus
import com.melvinia.beacon.internal.presentation.extensions.ui.showSoftKeyboard
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import app.event.Event
import app.event.EventQueue
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.absoluteValue

/**
 * Built only through create, so bindLifecycle has run against the ChatActivity before the view is
 * handed out.
 */
internal class ChatRatingView private constructor(
    override val containerView: MotionLayout
) :
    MviView<ChatRatingEffect, ChatRatingViewState>, LayoutContainer, KoinAccess {

    /**
     * Injected under the named qualifier, and reducer returns this same instance, so actions,
     * state and effects all go through one view model.
     */
    private val presenter by inject<MviViewModel<ChatRatingAction, ChatRatingViewState, ChatRatingEffect>>(
        named("CV_CHAT_RATING")
    )

    override val reducer: MviViewModel<ChatRatingAction, ChatRatingViewState, ChatRatingEffect>
        get() = presenter

    private val strings by inject<BeaconStringProvider>()
    private val uiConfig by inject<ColorPalette>()
    /**
     * Queue of one-shot RatingOutput events, filled only by handleEvent after a CloseRatingEffect.
     */
    private val stateEvents = EventQueue<RatingOutput>()

    fun getStateLiveData(): LiveData<Event<RatingOutput>> {
        return stateEvents.liveData()
    }

    /**
     * Runs after the constructor's property initializers above it, so the injected strings and
     * uiConfig are available to setupUi. Fields declared further down are not yet initialized
     * while this block runs.
     */
    init {
        observeKeyboardVisibility()
        setupUi()
        setupListeners()
    }

    /**
     * Saving and restoring go straight to the view model, so rating state survives the activity
     * being recreated.
     */
    fun saveState(bundle: Bundle) {
        presenter.saveState(bundle)
    }

    fun restoreState(bundle: Bundle) {
        presenter.restoreState(bundle)
    }

    /**
     * Starts the rating flow for the given agent; the reducer's answer then arrives through
     * render.
     */
    fun setAssignedAgent(assignedAgent: ChatAgent) {
        reducer.dispatchAction(ChatRatingAction.ShowRating(assignedAgent))
    }

    fun dispatchChatEnded() {
        reducer.dispatchAction(ChatRatingAction.SubmitRating)
    }

    override fun render(state: ChatRatingViewState) {
        renderState(state)
        // renderState has already run for every status; each branch below handles its own status.
        when (state.statusUpdate) {
            StatusUpdate.SHOW_RATING_WITH_TRANSITION -> {
                showRatingTransition()
            }
            StatusUpdate.SHOW_FEEDBACK_READ_ONLY -> {
                showReadOnlyFeedback()
            }
            StatusUpdate.SHOW_FEEDBACK_EDIT_MODE -> {
                showAddFeedback()
            }
            StatusUpdate.RATING_SENT -> {
                showRatingSent()
            }
            StatusUpdate.SHOW_SKIP_RATING -> {
                showSkipRating()
            }
            StatusUpdate.HIDE_KEYBOARD -> {
                hideKeyboard()
            }
        }.exhaustive
    }

    /**
     * Handles one-off effects that aren't part of the view state. ResetRating re-adds the
     * transition listener that handleEvent removed, so a rating shown again still reacts to
     * MotionLayout transitions.
     */
    override fun react(event: ChatRatingEffect) {
        when (event) {
            is ChatRatingEffect.CloseRatingEffect -> {
                handleEvent(event.output)
            }
            is ChatRatingEffect.DismissRating -> {
                showDiscardDialog()
            }
            is ChatRatingEffect.ResetRating -> {
                observeTransitions()
            }
        }
    }

    private fun renderState(state: ChatRatingViewState) {
        renderRatingIcons(state)
        renderAssignedAgent(state)
        renderFeedback(state)
    }

    private fun renderAssignedAgent(state: ChatRatingViewState) {
        // With no agent assigned yet, the avatar and title keep their previous contents.
        val assignedAgent = state.assignedAgent ?: return
        with(containerView.findViewById<AvatarView>(R.id.chatRatingAssignedAgent)) {
            renderAvatarOrInitials(assignedAgent.avatarUrl, assignedAgent.initials)
        }

        val ratingViewTitle = containerView.findViewById<TextView>(R.id.ratingViewTitle)
        ratingViewTitle.text = strings.chatRatingLabelText(assignedAgent.name)
    }

    private fun renderFeedback(state: ChatRatingViewState) {
        with(containerView.findViewById<Button>(R.id.btnDone)) {
            isEnabled = state.submitButtonEnabled
        }

        // The counter shows remainingFeedbackChars, tinted by the state's feedbackColorRes
        // resource.
        with(containerView.findViewById<TextView>(R.id.ratingFeedbackCharCount)) {
            text = state.remainingFeedbackChars.toString()
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, state.feedbackColorRes))

            if (state.feedbackExpanded) {
                // Fades in only from INVISIBLE, so repeated renders while expanded don't restart
                // the animation.
                if (visibility == View.INVISIBLE) {
                    fadeIn()
                }
            } else {
                fadeOut(invisible = true)
            }
        }
    }

    /**
     * The transition listener and scroll tracking are attached before any motion starts, so layout
     * shifts caused by the animation are already compensated. The layout first jumps to
     * STATE_CHAT_ENDED, then selects the rate-chat transition and plays it to its end.
     */
    private fun showRatingTransition() {
        observeTransitions()
        with(containerView) {
            toggleScrollTracking(true)
            transitionToState(STATE_CHAT_ENDED)
            setTransition(TRANSITION_RATE_CHAT)
            transitionToEnd()
        }
    }

    private fun showDiscardDialog() {
        val builder = AlertDialog.Builder(containerView.context)
        builder.setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
        // Confirming the discard skips the rating. The negative button only dismisses, so the
        // entered rating and feedback stay in the view model.
        builder.setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
            reducer.dispatchAction(ChatRatingAction.SkipRating)
        }
        builder.setNegativeButton(
            R.string.hs_beacon_chat_rating_discard_changes_button_negative,
            DismissDialogListener
        )
        builder.show()
    }

    /**
     * Stateless, so a single object serves every discard dialog.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * The read-only feedback field starts disabled in setupListeners and becomes clickable only
     * here, once a rating has been chosen.
     */
    private fun showReadOnlyFeedback() {
        with(containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly)) {
            isEnabled = true
        }

        containerView.transitionToState(STATE_RATING_SELECTED)
    }

    private fun showAddFeedback() {
        // Scroll compensation stops before the feedback editor expands, and the add-feedback
        // transition is enabled before moving to STATE_ADD_FEEDBACK.
        toggleScrollTracking(false)
        setAddFeedbackEnabled(true)
        containerView.transitionToState(STATE_ADD_FEEDBACK)
    }

    private fun showRatingSent() {
        containerView.transitionToState(STATE_RATING_SENT)
    }

    private fun showSkipRating() {
        containerView.transitionToState(STATE_SKIP_RATING)
    }

    // Keeps the chat history in place when its height changes during the rating transitions
    private val layoutChangeListener: View.OnLayoutChangeListener by lazy {
        // Reacts only to changes of the bottom edge. Example: bottom moves from 1000 to 800, so
        // delta is 200 and the list scrolls by 200. If bottom grows from 800 to 1000 (delta -200)
        // and tracked user scrolling amounts to 50, the list scrolls by 50 instead of -200. The
        // scroll is posted so that it runs after the current layout pass.
        View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            val delta = oldBottom - bottom
            val hasDelta = delta.absoluteValue > 0
            if (hasDelta && view != null) {
                view.post {
                    if (delta <= 0 && scrollOffset.get().absoluteValue < delta.absoluteValue) {
                        view.scrollBy(0, scrollOffset.get())
                    } else {
                        view.scrollBy(0, delta)
                    }
                }
            }
        }
    }

    /**
     * Tracks the scroll phase in scrollState with compare-and-set steps. A drag followed by a
     * fling goes IDLE to DRAGGING to SETTLING to IDLE, and a drag released without a fling goes
     * DRAGGING to IDLE.
     */
    private val scrollListener: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {

            private val scrollState: AtomicInteger = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any change while idle moves the tracked state straight to newState. Once it is
                // not idle, only the steps in the branches below can move it.
                scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (!scrollState.compareAndSet(
                                RecyclerView.SCROLL_STATE_SETTLING,
                                newState
                            )
                        ) {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy is added only while the tracked state isn't idle, so scrolls reported while
                // it is idle are not counted.
                if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                    scrollOffset.getAndAdd(dy)
                }
            }
        }
    }

    /**
     * Running sum of dy from tracked scrolls, read by layoutChangeListener. No code in this class
     * resets it.
     */
    private val scrollOffset = AtomicInteger(0)

    /**
     * Adds or removes both listeners together on the chat history list. showRatingTransition
     * starts tracking; showAddFeedback and handleEvent stop it.
     */
    private fun toggleScrollTracking(start: Boolean) {
        with(containerView.findViewById<RecyclerView>(R.id.chatHistoryRecycler)) {
            if (start) {
                addOnLayoutChangeListener(layoutChangeListener)
                addOnScrollListener(scrollListener)
            } else {
                removeOnLayoutChangeListener(layoutChangeListener)
                removeOnScrollListener(scrollListener)
            }
        }
    }

    private fun observeTransitions() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        containerView.addTransitionListener(transitionListener)
    }

    private fun dispatchPositiveRating() {
        reducer.dispatchAction(ChatRatingAction.SelectPositive)
    }

    private fun dispatchNeutralRating() {
        reducer.dispatchAction(ChatRatingAction.SelectNeutral)
    }

    private fun dispatchNegativeRating() {
        reducer.dispatchAction(ChatRatingAction.SelectNegative)
    }

    private fun renderRatingIcons(state: ChatRatingViewState) {
        // Without a chosen sentiment, the icons keep whatever drawables they already show.
        if (state.rating == null) {
            return
        }

        when (state.rating) {
            ChatRatingViewState.RatingSentiment.POSITIVE -> {
                setPositiveRatingIcons()
            }
            ChatRatingViewState.RatingSentiment.NEUTRAL -> {
                setNeutralRatingIcons()
            }
            ChatRatingViewState.RatingSentiment.NEGATIVE -> {
                setNegativeRatingIcons()
            }
        }
    }

    /**
     * Each of the three icon setters turns on exactly one icon and sets the other two to their off
     * drawables.
     */
    private fun setPositiveRatingIcons() {
        with(containerView) {
            findViewById<LottieAnimationView>(R.id.positiveRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
            findViewById<LottieAnimationView>(R.id.neutralRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
            findViewById<LottieAnimationView>(R.id.negativeRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        }
    }

    private fun setNeutralRatingIcons() {
        with(containerView) {
            findViewById<LottieAnimationView>(R.id.positiveRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
            findViewById<LottieAnimationView>(R.id.neutralRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
            findViewById<LottieAnimationView>(R.id.negativeRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        }
    }

    private fun setNegativeRatingIcons() {
        with(containerView) {
            findViewById<LottieAnimationView>(R.id.positiveRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
            findViewById<LottieAnimationView>(R.id.neutralRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
            findViewById<LottieAnimationView>(R.id.negativeRating)
                .setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
        }
    }

    private fun setAddFeedbackEnabled(enabled: Boolean) {
        // Enables or disables the add-feedback transition in the MotionScene.
        // onTransitionCompleted re-enables it only when a feedback state is reached.
        containerView.getTransition(TRANSITION_ADD_FEEDBACK).setEnable(enabled)
    }

    private fun dispatchFeedbackClicked() {
        reducer.dispatchAction(ChatRatingAction.ExpandFeedback)
    }

    /**
     * The keyboard is hidden before the SendRating action is dispatched. The text sent is read
     * from the edit field at click time.
     */
    private fun submitFeedback() {

        with(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
            hideSoftKeyboard()
        }

        reducer.dispatchAction(
            ChatRatingAction.SendRating(
                containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).text.toString()
            )
        )
    }

    private fun dispatchNoThanks() {
        reducer.dispatchAction(ChatRatingAction.RatingSkipped)
    }

    private fun dispatchConfirmationDone() {
        reducer.dispatchAction(ChatRatingAction.CloseRating)
    }

    /**
     * Removes the transition listener and stops scroll tracking before posting, so the host
     * receives the output after this view has detached its listeners.
     */
    private fun handleEvent(event: RatingOutput) {
        containerView.removeTransitionListener(transitionListener)
        toggleScrollTracking(false)
        stateEvents.post(event)
    }

    /**
     * True for both feedback layouts, the normal one and the one used while the keyboard is open.
     */
    private fun isFeedbackState(state: Int): Boolean {
        return state == STATE_ADD_FEEDBACK || state == STATE_ADD_FEEDBACK_LANDSCAPE
    }

    private fun setupUi() {
        setTexts()
        setButtonStyles()
    }

    private fun setTexts() {
        with(strings) {
            with(containerView) {
                // Both feedback fields get the same placeholder, because the read-only field
                // mirrors the edit field's text.
                findViewById<TextView>(R.id.ratingFeedbackReadOnly).hint =
                    ratingCommentsPlaceholder()
                findViewById<EditText>(R.id.ratingFeedbackEditMode).hint =
                    ratingCommentsPlaceholder()
                findViewById<Button>(R.id.btnNoThanks).text = ratingSkipButtonText()
                findViewById<Button>(R.id.btnDone).text = ratingButtonText()
                findViewById<TextView>(R.id.ratingConfirmationTitle).text = endCalloutHeading()
                findViewById<TextView>(R.id.ratingConfirmationMessage).text = endCalloutMessage()
                findViewById<Button>(R.id.ratingConfirmationButton).text = endCalloutLink()
            }
        }
    }

    private fun setButtonStyles() {
        with(containerView) {
            findViewById<Button>(R.id.btnDone).applyStyle(uiConfig)
            findViewById<Button>(R.id.ratingConfirmationButton).applyStyle(uiConfig)
        }
    }

    private fun setupListeners() {

        with(containerView) {
            findViewById<LottieAnimationView>(R.id.positiveRating).setOnClickListener {
                dispatchPositiveRating()
            }

            findViewById<LottieAnimationView>(R.id.neutralRating).setOnClickListener {
                dispatchNeutralRating()
            }

            findViewById<LottieAnimationView>(R.id.negativeRating).setOnClickListener {
                dispatchNegativeRating()
            }

            with(findViewById<TextView>(R.id.ratingFeedbackReadOnly)) {
                // Starts disabled; showReadOnlyFeedback enables it once a rating exists.
                isEnabled = false
            }
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).setOnClickListener {
                dispatchFeedbackClicked()
            }

            with(findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
                // Tapping the editor in STATE_ADD_FEEDBACK moves to the keyboard layout and then
                // opens the keyboard. Nothing happens if the activity isn't active.
                setOnClickListener { view ->
                    if (isActivityAttached()) {
                        if (containerView.currentState == STATE_ADD_FEEDBACK) {
                            containerView.transitionToState(STATE_ADD_FEEDBACK_LANDSCAPE)
                            val editText = view as EditText
                            editText.requestEditFocus()
                            editText.showSoftKeyboard()
                        }
                    }
                }
            }

            findViewById<Button>(R.id.btnNoThanks).setOnClickListener {
                dispatchNoThanks()
            }

            findViewById<Button>(R.id.btnDone).setOnClickListener {
                submitFeedback()
            }

            findViewById<Button>(R.id.ratingConfirmationButton).setOnClickListener {
                dispatchConfirmationDone()
            }

            with(findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
                // Each edit is copied into the read-only field so its text matches the editor,
                // then sent to the reducer, which recomputes the remaining character count and the
                // enabled state of the submit button.
                onTextChanged { text ->
                    val ratingFeedbackReadOnly =
                        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly)
                    ratingFeedbackReadOnly.text = text

                    reducer.dispatchAction(ChatRatingAction.FeedbackTextChanged(text.toString()))
                }
            }
        }
    }

    private fun showKeyboard() {
        val ratingFeedbackEditMode = containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
        ratingFeedbackEditMode.requestEditFocus()
        ratingFeedbackEditMode.showSoftKeyboard()
    }

    private fun hideKeyboard() {
        val ratingFeedbackEditMode = containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
        ratingFeedbackEditMode.hideSoftKeyboard()
        ratingFeedbackEditMode.clearEditFocus()
    }

    private fun observeKeyboardVisibility() {
        // Without an Activity context no keyboard listener is registered, and the feedback layouts
        // then change only through clicks and transitions.
        val activity = containerView.context as? Activity ?: return

        KeyboardVisibilityEvent.setEventListener(
            activity,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isActivityAttached()) {
                        val currentState = containerView.currentState
                        // Opening the keyboard in STATE_ADD_FEEDBACK moves to the landscape
                        // feedback state, and closing it there moves back. Any other combination
                        // of state and keyboard is left as it is.
                        if (isOpen && currentState == STATE_ADD_FEEDBACK) {
                            containerView.transitionToState(STATE_ADD_FEEDBACK_LANDSCAPE)
                        } else if (!isOpen && currentState == STATE_ADD_FEEDBACK_LANDSCAPE) {
                            containerView.transitionToState(STATE_ADD_FEEDBACK)
                        }
                    }
                }
            })
    }

    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            // Any transition hides the keyboard unless the activity is active and the transition
            // ends in one of the two feedback states.
            if (!(isActivityAttached() && isFeedbackState(endId))) {
                hideKeyboard()
            }
        }

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            // A currentId of -1 is MotionLayout's unset value, so nothing here is changed.
            if (currentId == -1) return

            // The feedback transition and the edit field are enabled together and only in feedback
            // states, so the editor can't be typed in elsewhere.
            setAddFeedbackEnabled(isFeedbackState(currentId))
            with(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
                isEnabled = isFeedbackState(currentId)
            }

            when (currentId) {
                STATE_ADD_FEEDBACK -> {
                    if (!isActivityAttached()) {
                        showKeyboard()
                    }
                }
                STATE_ADD_FEEDBACK_LANDSCAPE -> {
                    // Reaching the keyboard layout focuses the editor and opens the keyboard.
                    showKeyboard()
                }
                STATE_RATING_SELECTED -> {
                    // Returning to STATE_RATING_SELECTED tells the reducer the feedback editor is
                    // collapsed.
                    reducer.dispatchAction(ChatRatingAction.CollapseFeedback)
                }
            }
        }
    }

    /**
     * False whenever the context is not an Activity; otherwise the Activity's isActive value.
     */
    private fun isActivityAttached(): Boolean {
        return containerView.context.let {
            val activity = it as? Activity ?: return false
            activity.isActive
        }
    }

    companion object {
        /**
         * MotionScene constraint-set ids used as targets for transitionToState and in state
         * checks.
         */
        private val STATE_CHAT_ENDED = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val STATE_ADD_FEEDBACK = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val STATE_ADD_FEEDBACK_LANDSCAPE =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val STATE_RATING_SELECTED =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val STATE_RATING_SENT = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val STATE_SKIP_RATING = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating

        /**
         * Transition ids used by setTransition and getTransition.
         */
        private val TRANSITION_RATE_CHAT = R.id.transition_chat_header_rate_chat
        private val TRANSITION_ADD_FEEDBACK = R.id.transition_chat_header_rate_chat_add_feedback

        /**
         * Expects the activity's layout to contain chatMotionLayout. The lifecycle is bound before
         * the view is returned.
         */
        fun create(chatActivity: ChatActivity): ChatRatingView {
            val chatMotionLayout = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            val chatRatingView = ChatRatingView(chatMotionLayout)
            chatRatingView.bindLifecycle(chatActivity)
            return chatRatingView
        }
    }
}
