/*
 * Drives the post-chat rating panel inside the chat screen's MotionLayout. Taps and text edits
 * become ChatRatingAction dispatches to the injected view model. Each rendered ChatRatingState
 * updates the rating icons, the agent header, the Done button and the character counter, then
 * moves the layout to the MotionLayout state for its stage. Effects from the view model either
 * attach the transition listener, show a discard dialog, or detach listeners and post a
 * ChatRatingOutput on the navigation LiveData. A layout-change listener and a scroll listener on
 * the chat history share scrollOffset to offset height changes, and keyboard and transition
 * callbacks keep the add-feedback state, focus and keyboard in step.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.app.Activity
import android.content.Context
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
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.event.Event
import com.melvinia.beacon.internal.core.event.EventLiveData
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.applyButtonColors
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.ui.isActivityAvailable
import com.melvinia.beacon.internal.presentation.extensions.ui.onTextChanged
import com.melvinia.beacon.internal.presentation.extensions.ui.releaseFocus
import com.melvinia.beacon.internal.presentation.extensions.ui.requestFocusWithCursor
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showKeyboard
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.ViewStateSaver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.internal.util.exhaustive
import com.melvinia.beacon.ui.R
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber

/**
 * The constructor is private, so instances come only from create, which also binds the lifecycle;
 * containerView is the activity's chat MotionLayout, and every findViewById below searches inside
 * it.
 */
internal class ChatRatingView private constructor(
    override val containerView: MotionLayout
) : MviView<ChatRatingAction, ChatRatingState, ChatRatingEffect>,
    LayoutContainer,
    KoinComponentHolder {

    /**
     * The view model is looked up under the "CV_CHAT_RATING" qualifier, so a definition under that
     * exact name must be registered with Koin.
     */
    override val viewModel: ReducerViewModel<ChatRatingAction, ChatRatingState, ChatRatingEffect> by inject(
        named("CV_CHAT_RATING")
    )

    private val pageState by inject<PageState>()
    private val strings by inject<BeaconStrings>()

    private val context: Context
        get() = containerView.context

    /**
     * Built lazily, on the first save or restore, from saveStateInto(); restoreState and saveState
     * both go through this single instance.
     */
    private val store: ViewStateSaver<ChatRatingAction, ChatRatingState, ChatRatingEffect> by lazy {
        this.saveStateInto()
    }

    /**
     * False when the context is not an Activity, and also when isActivityAvailable() reports the
     * activity as unavailable; focus and keyboard handling branch on this value.
     */
    private val hasHostActivity
        get() = (context as? Activity)?.isActivityAvailable() ?: false

    /**
     * Carries the output that ends the rating flow; only dispatchNavigation posts to it, and
     * callers get the read-only LiveData from getNavigationEvent.
     */
    private val navigationEvent = EventLiveData<ChatRatingOutput>()

    fun getNavigationEvent(): LiveData<Event<ChatRatingOutput>> = navigationEvent.liveData

    /**
     * Runs once at construction and needs the rating views already inflated inside containerView,
     * because every step looks them up by id.
     */
    init {
        observeKeyboardVisibility()
        setupViews()
        setupListeners()
    }

    fun restoreState(bundle: Bundle) {
        store.restore(bundle)
    }

    fun saveState(bundle: Bundle) {
        store.save(bundle)
    }

    /**
     * On a restore pass the view model is asked to close before the restored state is drawn; the
     * restored state is still rendered afterwards.
     */
    override fun renderState(state: ChatRatingState, restoringState: Boolean) {
        Timber.tag("RatingMotion").d("render: ${state.stage} | restoringState: $restoringState")

        if (restoringState) {
            viewModel.dispatch(ChatRatingAction.CloseRequested)
        }

        renderState(state)
    }

    /**
     * Close detaches the transition and scroll listeners before navigating, Dismiss asks the user
     * whether to discard, and CloseRating only starts observing transitions.
     */
    override fun reactTo(effect: ChatRatingEffect) {
        when (effect) {
            is ChatRatingEffect.Close -> dispatchNavigation(effect.output)
            is ChatRatingEffect.Dismiss -> showDiscardDialog()
            is ChatRatingEffect.CloseRating -> observeTransitions()
        }
    }

    /**
     * Passes the agent to the view model inside a RatingSelected action, so the agent header
     * appears on a later render.
     */
    fun setAssignedAgent(assignedAgent: AuthorUi) {
        viewModel.dispatch(ChatRatingAction.RatingSelected(assignedAgent))
    }

    fun onDismissedEvent() {
        viewModel.dispatch(ChatRatingAction.DismissRequested)
    }

    /**
     * Written by scrollListener while the list is dragging or settling and read by
     * layoutChangeListener; the total is never reset in this class.
     */
    private var scrollOffset = AtomicInteger(0)

    // Scrolls the chat history by the change in height so the visible content stays in place
    private val layoutChangeListener by lazy {
        // Only the bottom edges are compared, so a change in the top edge alone has no effect.
        View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            val verticalOffset = oldBottom - bottom
            // Example of a shrinking list: oldBottom 1200 and bottom 800 give 400, so the list
            // scrolls down by 400. Example of a growing list: oldBottom 800 and bottom 1200 give
            // -400; with scrollOffset at 150 the list scrolls by 150 instead of -400.
            if (abs(verticalOffset) > 0) {
                // Posted so the scroll runs after the current layout pass has finished.
                view?.post {
                    if (verticalOffset <= 0 && abs(scrollOffset.get()) < abs(verticalOffset)) {
                        view.scrollBy(0, scrollOffset.get())
                    } else {
                        view.scrollBy(0, verticalOffset)
                    }
                }
            }
        }
    }

    // Accumulates the scrolled distance while the list is moving
    private val scrollListener by lazy {
        // Keeps its own copy of the scroll state, so dy counts only during a drag or settle that
        // this object has seen begin.
        object : RecyclerView.OnScrollListener() {
            private var scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                    scrollOffset.getAndAdd(dy)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any new state is adopted while the tracked state is idle. For example, a drag
                // start moves IDLE to DRAGGING here, and a programmatic smooth scroll moves IDLE
                // to SETTLING.
                scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)

                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // Idle is reached from either settling or dragging, so settling is tried
                        // first and then dragging.
                        if (!scrollState.compareAndSet(
                                RecyclerView.SCROLL_STATE_SETTLING,
                                newState
                            )
                        ) {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // Already handled by the compareAndSet above, so this only repeats that
                        // transition.
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        // A fling after a drag moves the tracked state from DRAGGING to SETTLING;
                        // a settle that arrives while the tracked state is still idle was already
                        // adopted above.
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                    }
                }
            }
        }
    }

    /**
     * Registered by observeTransitions and removed by dispatchNavigation. Its callbacks run only
     * while it is attached.
     */
    private val transitionListener = object : TransitionAdapter() {

        override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            // The keyboard stays up only when an activity is available and the transition is
            // heading into one of the two add-feedback states; every other transition closes it.
            if (!hasHostActivity || !isAddFeedbackState(endId)) {
                this@ChatRatingView.hideFeedbackKeyboard()
            }
        }

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            // Skips completions that report -1 (MotionLayout's unset id), so no state-dependent
            // setup runs for them.
            if (currentId == -1) return

            val isEditable = this@ChatRatingView.isAddFeedbackState(currentId)

            // Both the add-feedback transition and the edit field are enabled only while an
            // add-feedback state is current, and disabled on reaching any other state.
            this@ChatRatingView.setFeedbackEnabled(isEditable)

            containerView
                .findViewById<EditText>(R.id.ratingFeedbackEditMode)
                .isEnabled = isEditable

            when (currentId) {
                stateAddFeedback -> {
                    // In the portrait add-feedback state, the input is refocused only when no
                    // activity is available; with an activity, focus is handled by the edit
                    // field's click listener.
                    if (hasHostActivity) return
                }
                stateAddFeedbackLandscape -> {
                }
                stateRatingSelected -> {
                    // Arriving back at the rating-selected state tells the view model that the
                    // feedback area has closed.
                    viewModel.dispatch(ChatRatingAction.FeedbackCollapsed)
                    return
                }
                else -> return
            }
            this@ChatRatingView.refocusFeedbackInput()
        }
    }

    /**
     * The listener is attached before any transition starts, so completion callbacks for this
     * sequence are received. The layout jumps to the chat-ended state, then the rate-chat
     * transition is selected and animated to its end.
     */
    private fun showChatEnded() {
        this.observeTransitions()

        val motionLayout = this.containerView
        setAutoScrollEnabled(true)

        motionLayout.transitionToState(stateChatEnded)
        motionLayout.setTransition(transitionRateChat)
        motionLayout.transitionToEnd()
    }

    /**
     * Treats the portrait and landscape add-feedback layouts as a single case.
     */
    private fun isAddFeedbackState(currentId: Int) =
        currentId in setOf(stateAddFeedback, stateAddFeedbackLandscape)

    private fun refocusFeedbackInput() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
            .run {
                this.requestFocusWithCursor()
                this.showKeyboard()
            }
    }

    /**
     * Only one listener is set, for the hosting activity; with a non-Activity context the panel
     * never swaps layouts on keyboard changes.
     */
    private fun observeKeyboardVisibility() {
        // Keyboard visibility is only tracked when hosted by an Activity
        (context as? Activity)?.let {
            KeyboardVisibilityEvent.setEventListener(it, object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (hasHostActivity) {
                        val currentId = containerView.currentState
                        when {
                            // An opening keyboard moves portrait add-feedback to the landscape
                            // variant, and a closing keyboard moves it back; any other state is
                            // left alone.
                            isOpen && currentId == stateAddFeedback -> {
                                containerView.transitionToState(stateAddFeedbackLandscape)
                            }
                            !isOpen && currentId == stateAddFeedbackLandscape -> {
                                containerView.transitionToState(stateAddFeedback)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Content is updated before the stage transition, so icons, header and counter are already
     * current when the layout animates. The NONE stage changes content only.
     */
    private fun renderState(state: ChatRatingState) {
        renderRating(state)
        renderAssignedAgent(state)
        renderRatingSection(state)

        when (state.stage) {
            ChatRatingStage.NONE -> {
            }
            ChatRatingStage.CHAT_ENDED -> {
                showChatEnded()
            }
            ChatRatingStage.FEEDBACK_READ_ONLY -> {
                showFeedbackReadOnly()
            }
            ChatRatingStage.ADD_FEEDBACK -> {
                showAddFeedback()
            }
            ChatRatingStage.RATING_SENT -> {
                showRatingSent()
            }
            ChatRatingStage.RATING_SKIPPED -> {
                showRatingSkipped()
            }
        }.exhaustive
    }

    /**
     * Nothing is drawn for a null agent, and the previous avatar and title remain.
     */
    private fun renderAssignedAgent(state: ChatRatingState) {
        state.assignedAgent?.let {
            containerView.findViewById<AvatarView>(R.id.chatRatingAssignedAgent)
                .renderAvatarOrInitials(it.initials, it.photo)

            containerView.findViewById<TextView>(R.id.ratingViewTitle).text =
                strings.getChatRatingLabelText(it.displayName)
        }
    }

    /**
     * A null score leaves the icons as they are; otherwise exactly one icon shows its "on"
     * drawable and the other two show "off".
     */
    private fun renderRating(state: ChatRatingState) {
        state.selectedRating?.let {
            when (it) {
                ChatRatingState.ChatRatingScore.POSITIVE -> this@ChatRatingView.showPositiveSelected()
                ChatRatingState.ChatRatingScore.NEUTRAL -> this@ChatRatingView.showNeutralSelected()
                ChatRatingState.ChatRatingScore.NEGATIVE -> this@ChatRatingView.showNegativeSelected()
            }
        }
    }

    /**
     * The counter tint is resolved from state.feedbackCharCountColor, so that value must be a
     * color resource id.
     */
    private fun renderRatingSection(state: ChatRatingState) {
        containerView.findViewById<Button>(R.id.btnDone).isEnabled = state.isDoneEnabled

        containerView.findViewById<TextView>(R.id.ratingFeedbackCharCount).run {
            text = state.feedbackCharCount.toString()
            this.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(context, state.feedbackCharCountColor))
            )

            if (state.isFeedbackEnabled) {
                // The counter is shown only when it is INVISIBLE; it is hidden as invisible rather
                // than gone, so its layout space stays reserved.
                if (this.visibility == View.INVISIBLE) {
                    this@ChatRatingView.containerView.findViewById<TextView>(R.id.ratingFeedbackCharCount)
                        .show()
                }
            } else {
                this@ChatRatingView.containerView
                    .findViewById<TextView>(R.id.ratingFeedbackCharCount)
                    .hide(
                        useInvisible = true
                    )
            }
        }
    }

    private fun applyButtonStyles() {
        containerView.findViewById<Button>(R.id.btnDone)
            .applyButtonColors(pageState)

        containerView.findViewById<Button>(R.id.ratingConfirmationButton)
            .applyButtonColors(pageState)
    }

    private fun applyStrings() {
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).hint =
            strings.getChatRatingCommentsPlaceholderText()
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).hint =
            strings.getChatRatingCommentsPlaceholderText()
        containerView.findViewById<Button>(R.id.btnNoThanks).text =
            strings.getChatRatingButtonSkip()
        containerView.findViewById<Button>(R.id.btnDone).text =
            strings.getChatRatingButtonText()
        containerView.findViewById<TextView>(R.id.ratingConfirmationTitle).text =
            strings.getChatEndCalloutHeadingText()
        containerView.findViewById<TextView>(R.id.ratingConfirmationMessage).text =
            strings.getChatEndCalloutMessageText()
        containerView.findViewById<Button>(R.id.ratingConfirmationButton).text =
            strings.getChatEndCalloutLinkText()
    }

    /**
     * Labels and button colors are applied once here, at construction; later state renders do not
     * reapply them.
     */
    private fun setupViews() {
        applyStrings()
        applyButtonStyles()
    }

    private fun setupListeners() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setOnClickListener { this@ChatRatingView.onPositiveRatingSelected() }
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setOnClickListener { this@ChatRatingView.onNeutralRatingSelected() }
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setOnClickListener { this@ChatRatingView.onNegativeRatingSelected() }

        // The read-only preview starts disabled and is enabled only in showFeedbackReadOnly, so
        // taps on it are ignored until that stage.
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly)
            .apply {
                this.isEnabled = false
                this.setOnClickListener { this@ChatRatingView.onFeedbackReadOnlyClicked() }
            }

        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).apply {
            // A tap in the portrait add-feedback state with an activity available moves to the
            // landscape variant and brings up the keyboard; taps in other states do nothing here.
            setOnClickListener {
                if (hasHostActivity) {
                    val currentId = this@ChatRatingView.containerView.currentState
                    when (currentId) {
                        stateAddFeedback -> {
                            this@ChatRatingView.containerView.transitionToState(
                                stateAddFeedbackLandscape
                            )
                            (it as EditText).run {
                                requestFocusWithCursor()
                                this.showKeyboard()
                            }
                        }
                    }
                }
            }
        }

        containerView.findViewById<Button>(R.id.btnNoThanks).setOnClickListener {
            this@ChatRatingView.onNoThanksClicked()
        }

        containerView.findViewById<Button>(R.id.btnDone)
            .setOnClickListener { this@ChatRatingView.onFeedbackSubmitted() }

        containerView.findViewById<Button>(R.id.ratingConfirmationButton)
            .setOnClickListener { this@ChatRatingView.onConfirmationClicked() }

        // Each edit is copied into the read-only preview and also sent to the view model, which
        // supplies the count and the Done enablement on later renders.
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).onTextChanged { newText ->
            containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).text = newText
            viewModel.dispatch(ChatRatingAction.FeedbackChanged(newText.toString()))
        }
    }

    /**
     * Adds or removes both list listeners together, so scroll tracking and layout compensation are
     * always on or off as a pair.
     */
    private fun setAutoScrollEnabled(enabled: Boolean) {
        containerView.findViewById<RecyclerView>(R.id.chatHistoryRecycler).run {
            if (enabled) {
                this.addOnLayoutChangeListener(this@ChatRatingView.layoutChangeListener)
                this.addOnScrollListener(this@ChatRatingView.scrollListener)
            } else {
                this.removeOnLayoutChangeListener(this@ChatRatingView.layoutChangeListener)
                this.removeOnScrollListener(this@ChatRatingView.scrollListener)
            }
        }
    }

    /**
     * The three rating taps only dispatch their action; the icons change when the resulting state
     * is rendered by renderRating.
     */
    private fun onPositiveRatingSelected() {
        viewModel.dispatch(ChatRatingAction.PositiveRatingSelected)
    }

    private fun onNeutralRatingSelected() {
        viewModel.dispatch(ChatRatingAction.NeutralRatingSelected)
    }

    private fun onNegativeRatingSelected() {
        viewModel.dispatch(ChatRatingAction.NegativeRatingSelected)
    }

    private fun showPositiveSelected() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun showNeutralSelected() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun showNegativeSelected() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
    }

    /**
     * Toggles whether the MotionLayout add-feedback transition may run at all.
     */
    private fun setFeedbackEnabled(enabled: Boolean) {
        containerView.getTransition(transitionAddFeedback).setEnable(enabled)
    }

    /**
     * Enables the read-only preview so that a tap on it dispatches FeedbackExpanded, then moves to
     * the rating-selected layout.
     */
    private fun showFeedbackReadOnly() {
        val feedbackReadOnly = containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly)
        feedbackReadOnly.isEnabled = true
        containerView.transitionToState(stateRatingSelected)
    }

    private fun onFeedbackReadOnlyClicked() {
        viewModel.dispatch(ChatRatingAction.FeedbackExpanded)
    }

    /**
     * Auto-scroll is switched off and the add-feedback transition is enabled before the layout
     * moves, so the list listeners do not react to the resize.
     */
    private fun showAddFeedback() {
        setAutoScrollEnabled(false)
        setFeedbackEnabled(true)

        containerView.transitionToState(stateAddFeedback)
    }

    private fun onConfirmationClicked() {
        viewModel.dispatch(ChatRatingAction.RatingDone)
    }

    private fun onNoThanksClicked() {
        viewModel.dispatch(ChatRatingAction.RatingSkipped)
    }

    private fun showRatingSent() {
        containerView.transitionToState(stateRatingSent)
    }

    private fun showRatingSkipped() {
        containerView.transitionToState(stateSkipRating)
    }

    /**
     * Focus is released first, and then the edit field's current text is sent as the rating
     * comment.
     */
    private fun onFeedbackSubmitted() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).run {
            releaseFocus()
            viewModel.dispatch(ChatRatingAction.SendRating(text.toString()))
        }
    }

    /**
     * Confirming the dialog dispatches SkipRequested; cancelling only dismisses it and dispatches
     * nothing.
     */
    private fun showDiscardDialog() {
        val builder = AlertDialog.Builder(containerView.context)
        builder.setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
        builder.setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
            viewModel.dispatch(ChatRatingAction.SkipRequested)
        }
        builder.setNegativeButton(
            R.string.hs_beacon_chat_rating_discard_changes_button_negative
        ) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Calling this again, for example after showChatEnded, adds the same listener object once
     * more.
     */
    private fun observeTransitions() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        this.containerView.addTransitionListener(this@ChatRatingView.transitionListener)
    }

    /**
     * Listeners are detached before the output is posted, so no later transition or list layout
     * reaches this view once navigation starts.
     */
    private fun dispatchNavigation(output: ChatRatingOutput) {
        this.containerView.removeTransitionListener(this@ChatRatingView.transitionListener)
        setAutoScrollEnabled(false)
        navigationEvent.postEvent(output)
    }

    /**
     * Clears focus before hiding the keyboard, so the field does not pull it back up.
     */
    private fun hideFeedbackKeyboard() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).run {
            this.releaseFocus()
            this.hideKeyboard()
        }
    }

    companion object {
        /**
         * MotionLayout constraint-set ids for each rating stage; the two add-feedback ids are the
         * portrait and landscape variants that the keyboard and click handling switch between.
         */
        private val stateChatEnded = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val stateAddFeedback = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val stateAddFeedbackLandscape = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val stateRatingSelected = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val stateRatingSent = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val stateSkipRating = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating

        /**
         * transitionRateChat is the animation run when the chat ends; transitionAddFeedback is
         * turned on and off through setFeedbackEnabled.
         */
        private val transitionRateChat = R.id.transition_chat_header_rate_chat
        private val transitionAddFeedback =
            R.id.transition_chat_header_rate_chat_add_feedback

        /**
         * The activity layout must contain chatMotionLayout with the rating views inside it, since
         * construction immediately looks them up and wires listeners.
         */
        fun create(chatActivity: ChatActivity): ChatRatingView {
            val motionLayout = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            return ChatRatingView(motionLayout).apply {
                this@apply.bindLifecycle(chatActivity)
            }
        }
    }
}
