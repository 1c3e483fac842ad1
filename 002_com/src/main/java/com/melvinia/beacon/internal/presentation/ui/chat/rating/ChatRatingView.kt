/*
 * Drives the end-of-chat rating panel in the chat header: it renders a reducer view model's state
 * as MotionLayout constraint-set transitions and sends taps, text edits and keyboard changes back
 * as actions. Each render updates the rating icons, agent header and feedback counter, then maps
 * the phase to a target scene; events either close the panel with an output, ask to discard
 * changes, or restart transition observation. A transition listener added when the rating starts
 * keeps the add-feedback transition, text field and keyboard in step with the scene reached. While
 * the rating is shown, a layout listener and a scroll listener on the chat history list adjust its
 * scroll when the header resizes. Closing removes both listener sets before emitting the output
 * through a one-shot LiveData.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.event.Event
import com.melvinia.beacon.internal.core.event.EventLiveData
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.views.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.views.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.showKeyboard
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.ui.R
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStage as RatingPhase
import com.melvinia.beacon.ui.databinding.ChatHeaderBinding
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Built only through create, which also binds it to the activity's lifecycle through
 * MviViewBinder.
 */
internal class ChatRatingView private constructor(
    private val containerView: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatRatingAction, ChatRatingState, ChatRatingEvent>, KoinComponentHolder {

    /**
     * Resolved from Koin under the "CV_CHAT_RATING" qualifier; every user action and delegate call
     * goes through dispatch on it.
     */
    override val viewModel: ReducerViewModel<ChatRatingAction, ChatRatingState, ChatRatingEvent> by inject(named("CV_CHAT_RATING"))
    private val strings: BeaconStrings by inject()
    private val colors: PageState by inject()
    /**
     * The header views are bound from the motion layout's parent, so the motion layout must
     * already have a parent when this is constructed.
     */
    private val binding = ChatHeaderBinding.bind(containerView.parent as View)
    /**
     * One-shot outputs for the host, set only in publishOutput and read through getEvents.
     */
    private val eventFlow = EventLiveData<RatingOutput>()
    private val context get() = containerView.context

    /**
     * True while the hosting activity is alive (not finishing or destroyed).
     */
    private val isActivityVisible: Boolean
        get() = (context as? Activity)?.let { !it.isFinishing && !it.isDestroyed } == true

    /**
     * Reacts to scene changes after observeTransitions adds it; publishOutput removes it again.
     */
    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionStarted(
            motionLayout: MotionLayout?,
            startId: Int,
            endId: Int
        ) {
            // The keyboard is kept only when heading into one of the two add-feedback scenes of a
            // live activity.
            if (!isActivityVisible || !isRatingScene(endId)) {
                hideKeyboard()
            }
        }

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            // An id of -1 matches none of the constraint sets, so no enabling or focusing happens
            // for it.
            if (currentId == -1) return

            val isRatingScene = isRatingScene(currentId)
            // The add-feedback transition and the text field are usable only inside an
            // add-feedback scene, and are switched off on reaching any other scene.
            setTransitionEnabled(isRatingScene)
            binding.feedbackEditText.isEnabled = isRatingScene

            when (currentId) {
                addFeedbackStateId -> {
                    if (isActivityVisible) return
                    focusFeedback()
                }
                addFeedbackLandscapeStateId -> {
                    focusFeedback()
                }
                // Reaching the rating-selected scene is reported back to the reducer as a
                // collapse.
                ratingSelectedStateId -> {
                    viewModel.dispatch(ChatRatingAction.CollapseFeedback)
                }
            }
        }
    }

    /**
     * Sum of the dy values reported while the list is dragging or settling; written by
     * RatingScrollListener and read by the layout listener.
     */
    private val scrollOffset = AtomicInteger(0)

    /**
     * Created lazily so the same instance is passed to both add and remove calls.
     */
    private val layoutChangeListener by lazy {
        View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            val scrollY = oldBottom - bottom
            val scrollYAbs = abs(scrollY)
            if (scrollYAbs > 0) {
                // Posted so the scroll runs after the current layout pass ends.
                view?.post {
                    // When shrinking by more than the user already scrolled, only the scrolled offset is applied
                    if (scrollY <= 0 && abs(scrollOffset.get()) < scrollYAbs) {
                        view.scrollBy(0, scrollOffset.get())
                    } else {
                        view.scrollBy(0, scrollY)
                    }
                }
            }
        }
    }

    /**
     * Lazy for the same reason as layoutChangeListener, so removal finds the registered instance.
     */
    private val scrollListener: RatingScrollListener by lazy { RatingScrollListener() }

    init {
        // The keyboard listener is set up for the whole lifetime of the view; click listeners come
        // last, after texts and tints are in place.
        registerKeyboardListener()
        setupViews()
        setupClickListeners()
    }

    /**
     * Jumps straight to the chat-ended constraint set, then selects the rate-chat transition and
     * plays it to its end, so the animation starts from a known scene.
     */
    private fun transitionToChatEnded() {
        observeTransitions()
        containerView.let { motion ->
            setScrollListeners(true)
            motionSceneDelegate.onChatEnded()
            motion.transitionToState(chatEndedStateId)
            motion.setTransition(chatEndedTransition)
            motion.transitionToEnd()
        }
    }

    /**
     * Rating icons, header and feedback widgets are refreshed on every render, before the phase
     * picks which scene to move to; IDLE changes no scene.
     */
    override fun renderState(state: ChatRatingState, restoring: Boolean) {
        renderRating(state)
        renderHeader(state)
        renderFeedback(state)
        when (state.phase) {
            RatingPhase.IDLE -> Unit
            RatingPhase.RATING -> transitionToChatEnded()
            RatingPhase.ADDING_FEEDBACK_COLLAPSED -> showRatingSelected()
            RatingPhase.ADDING_FEEDBACK_EXPANDED -> showAddFeedbackCollapsed()
            RatingPhase.RATING_SENT -> showRatingSent()
            RatingPhase.RATING_SKIPPED -> showRatingSkipped()
        }
    }

    /**
     * Close hands the output to the host; RestoreRating only re-adds the transition listener,
     * since the scene itself is restored from state.
     */
    override fun reactTo(event: ChatRatingEvent) {
        when (event) {
            is ChatRatingEvent.Close -> {
                publishOutput(event.output)
            }
            is ChatRatingEvent.Dismiss -> showDiscardDialog()
            is ChatRatingEvent.RestoreRating -> {
                observeTransitions()
            }
        }
    }

    private fun renderHeader(state: ChatRatingState) {
        // With no assigned agent, the header keeps whatever it showed before.
        state.assignedAgent?.run {
            binding.avatar.renderAvatarOrInitials(initials, photo)
            binding.agentNameText.text = strings.getChatRatingLabelText(displayName)
        }
    }

    private fun renderRating(state: ChatRatingState) {
        // A null sentiment leaves all three icons as they are.
        state.feedbackSentiment?.let { rating ->
            when (rating) {
                ChatRatingState.FeedbackSentiment.POSITIVE -> showPositiveImage()
                ChatRatingState.FeedbackSentiment.NEUTRAL -> showNeutralImage()
                ChatRatingState.FeedbackSentiment.NEGATIVE -> showNegativeImage()
            }
        }
    }

    private fun renderFeedback(state: ChatRatingState) {
        binding.doneButton.apply {
            isEnabled = state.doneEnabled
        }

        binding.characterCount.apply {
            text = state.characterCount.toString()

            // The counter's tint comes from a color resource chosen by the state, so it can change
            // colour as the count changes.
            val color = ContextCompat.getColor(context, state.tintColorRes)
            backgroundTintList = ColorStateList.valueOf(color)

            if (state.feedbackVisible) {
                // Fading in only from INVISIBLE stops repeated renders from restarting the
                // animation while the counter is already shown.
                if (visibility == View.INVISIBLE) {
                    fadeIn()
                }
            } else {
                fadeOut(invisibleAfter = true)
            }
        }
    }

    private fun showRatingSelected() {
        // The feedback button starts disabled in setupClickListeners and is first enabled here,
        // once a rating has been picked.
        binding.feedbackButton.isEnabled = true
        containerView.transitionToState(ratingSelectedStateId)
    }

    private fun showAddFeedbackCollapsed() {
        // Scroll compensation stops before entering the add-feedback scene, and the transition is
        // enabled ahead of time so the scene can be reached.
        setScrollListeners(false)
        setTransitionEnabled(true)
        containerView.transitionToState(addFeedbackStateId)
    }

    private fun showRatingSent() {
        containerView.transitionToState(ratingSentStateId)
    }

    private fun showRatingSkipped() {
        containerView.transitionToState(skipRatingStateId)
    }

    /**
     * The positive choice discards by dispatching SkipFeedback; the negative choice only closes
     * the dialog and changes nothing.
     */
    private fun showDiscardDialog() {
        val builder = AlertDialog.Builder(containerView.context)
        builder.setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
        builder.setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
            viewModel.dispatch(ChatRatingAction.SkipFeedback)
        }
        builder.setNegativeButton(R.string.hs_beacon_chat_rating_discard_changes_button_negative) { dialog, _ ->
                dialog.dismiss()
            }
        builder.show()
    }

    private fun setupViews() {
        bindTexts()
        setupButtonTints()
    }

    private fun bindTexts() {
        // The collapsed button and the edit field share the same placeholder, since the button
        // mirrors the field's text.
        binding.feedbackButton.hint = strings.getChatRatingCommentsPlaceholderText()
        binding.feedbackEditText.hint = strings.getChatRatingCommentsPlaceholderText()
        binding.addFeedbackText.text = strings.getChatRatingButtonSkip()
        binding.doneButton.text = strings.getChatRatingButtonText()
        binding.confirmation.title.text = strings.getChatEndCalloutHeadingText()
        binding.confirmation.message.text = strings.getChatEndCalloutMessageText()
        binding.confirmation.button.text = strings.getChatEndCalloutLinkText()
    }

    private fun setupButtonTints() {
        // Both buttons take the colour from the injected PageState.
        binding.doneButton.applyBeaconColor(colors)
        binding.confirmation.button.applyBeaconColor(colors)
    }

    private fun setupClickListeners() {
        binding.apply {
            positiveImage.setOnClickListener { onPositiveSelected() }
            neutralImage.setOnClickListener { onNeutralSelected() }
            negativeImage.setOnClickListener { onNegativeSelected() }

            feedbackButton.isEnabled = false
            feedbackButton.setOnClickListener { onFeedbackToggled() }
            // A tap on the field in the plain add-feedback scene moves to the landscape variant
            // and opens the keyboard at once, rather than waiting for the keyboard listener.
            feedbackEditText.setOnClickListener { view ->
                if (isActivityVisible && containerView.currentState == addFeedbackStateId) {
                    containerView.transitionToState(addFeedbackLandscapeStateId)
                    val editText = view as EditText
                    editText.requestFocus()
                    editText.showKeyboard()
                }
            }
            addFeedbackText.setOnClickListener { onEditFeedback() }
            doneButton.setOnClickListener { submitFeedback() }
            confirmation.button.setOnClickListener { onSkipFeedback() }
            // Each edit is copied into the collapsed feedback button so it shows the draft, then
            // sent to the reducer as a plain string.
            feedbackEditText.afterTextChanged { text ->
                binding.feedbackButton.text = text
                viewModel.dispatch(ChatRatingAction.FeedbackTextChanged(text.toString()))
            }
        }
    }

    /**
     * These listeners compensate the chat list scroll position when its layout changes
     */
    private fun setScrollListeners(enable: Boolean) {
        // Adding and removing pair up with the same lazy instances, so enable(false) undoes an
        // earlier enable(true).
        binding.chatHistoryRecycler.let {
            if (enable) {
                it.addOnLayoutChangeListener(layoutChangeListener)
                it.addOnScrollListener(scrollListener)
            } else {
                it.removeOnLayoutChangeListener(layoutChangeListener)
                it.removeOnScrollListener(scrollListener)
            }
        }
    }

    /**
     * Called when rating starts and on RestoreRating; publishOutput is the only place that removes
     * the listener.
     */
    private fun observeTransitions() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        containerView.addTransitionListener(transitionListener)
    }

    private fun onPositiveSelected() {
        viewModel.dispatch(ChatRatingAction.RatePositive)
    }

    private fun onNeutralSelected() {
        viewModel.dispatch(ChatRatingAction.RateNeutral)
    }

    private fun onNegativeSelected() {
        viewModel.dispatch(ChatRatingAction.RateNegative)
    }

    /**
     * Exactly one icon uses its "on" drawable; the other two are reset to "off" so a changed
     * rating clears the previous choice.
     */
    private fun showPositiveImage() {
        binding.positiveImage.setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
        binding.neutralImage.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        binding.negativeImage.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun showNeutralImage() {
        binding.positiveImage.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        binding.neutralImage.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        binding.negativeImage.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun showNegativeImage() {
        binding.positiveImage.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        binding.neutralImage.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        binding.negativeImage.setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
    }

    private fun setTransitionEnabled(enable: Boolean) {
        // Looks up the add-feedback transition by id in the current motion scene and toggles
        // whether it can run.
        containerView.getTransition(addFeedbackStateTransitionId).setEnable(enable)
    }

    private fun onFeedbackToggled() {
        viewModel.dispatch(ChatRatingAction.ExpandFeedback)
    }

    private fun submitFeedback() {
        binding.feedbackEditText.clearFocus()
        // The text is read after the field loses focus, so whatever the field holds at that moment
        // is sent.
        viewModel.dispatch(ChatRatingAction.SendRating(binding.feedbackEditText.text.toString()))
    }

    private fun onEditFeedback() {
        // The addFeedbackText view, labelled with the skip text, dispatches SkipRating.
        viewModel.dispatch(ChatRatingAction.SkipRating)
    }

    private fun onSkipFeedback() {
        // The confirmation callout's button closes the rating.
        viewModel.dispatch(ChatRatingAction.CloseRating)
    }

    /**
     * Listeners are removed before the output is set, so later transitions or list layouts made by
     * the host no longer reach this view.
     */
    private fun publishOutput(output: RatingOutput) {
        containerView.removeTransitionListener(transitionListener)
        setScrollListeners(false)
        eventFlow.setEvent(output)
    }

    /**
     * The portrait and landscape add-feedback constraint sets both count as the rating scene;
     * every other id does not.
     */
    private fun isRatingScene(sceneId: Int): Boolean {
        return sceneId == addFeedbackStateId || sceneId == addFeedbackLandscapeStateId
    }

    private fun focusFeedback() {
        binding.feedbackEditText.requestFocus()
        binding.feedbackEditText.showKeyboard()
    }

    private fun hideKeyboard() {
        binding.feedbackEditText.clearFocus()
        binding.feedbackEditText.hideKeyboard()
    }

    /**
     * Switches between the two add-feedback scenes as the keyboard opens and closes; in any other
     * scene, or once the activity is finishing or destroyed, keyboard changes are ignored.
     */
    private fun registerKeyboardListener() {
        (context as? Activity)?.let { activity ->
            KeyboardVisibilityEvent.setEventListener(activity) { isOpen ->
                if (!isActivityVisible) {
                    return@setEventListener
                }

                when (containerView.currentState) {
                    addFeedbackStateId -> {
                        // Opening the keyboard moves to the landscape variant, and closing it
                        // moves back, so each state has one counterpart.
                        if (isOpen) {
                            containerView.transitionToState(addFeedbackLandscapeStateId)
                        }
                    }
                    addFeedbackLandscapeStateId -> {
                        if (!isOpen) {
                            containerView.transitionToState(addFeedbackStateId)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Constraint-set ids in the chat header motion scene that renderState and the listeners
         * move between.
         */
        private val chatEndedStateId = R.id.hs_beacon_chat_header_cs_chat_ended_rate

        private val addFeedbackStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback

        private val addFeedbackLandscapeStateId =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape

        private val ratingSelectedStateId =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected

        private val ratingSentStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent

        private val skipRatingStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating

        /**
         * Transition ids: one is played when the chat ends, the other is the add-feedback
         * transition that setTransitionEnabled toggles.
         */
        private val chatEndedTransition = R.id.transition_chat_header_rate_chat

        private val addFeedbackStateTransitionId =
            R.id.transition_chat_header_rate_chat_add_feedback

        /**
         * Attaches to the activity's chat motion layout and binds the view to the activity, so
         * state and events start flowing right away.
         */
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionSceneDelegate
        ): ChatRatingView {
            return ChatRatingView(
                chatActivity.binding.chatMotionLayout,
                motionSceneDelegate
            ).also {
                MviView.MviViewBinder.bindView(it, chatActivity)
            }
        }
    }

    /**
     * Each output is wrapped in an Event, so the host can handle it once.
     */
    fun getEvents(): LiveData<Event<RatingOutput>> = eventFlow.liveData

    /**
     * Saving and restoring go through the binder's saved state for this view, so a restored state
     * is rendered again through renderState.
     */
    fun saveViewState(bundle: Bundle) {
        MviView.MviViewBinder.savedStateOf(this).save(bundle)
    }

    fun restoreViewState(bundle: Bundle) {
        MviView.MviViewBinder.savedStateOf(this).restore(bundle)
    }

    /**
     * Starting a rating goes through the reducer with the agent, so the header is rendered from
     * state and not set directly.
     */
    fun setAssignedAgent(assignedAgent: AuthorUi) {
        viewModel.dispatch(ChatRatingAction.Rating(assignedAgent))
    }

    /**
     * Asks the reducer to close; the reducer answers through reactTo, for example with Dismiss,
     * which shows the discard dialog.
     */
    fun onSkipRating() {
        viewModel.dispatch(ChatRatingAction.RequestClose)
    }

    // Tracks how far the user scrolled while a scroll gesture or fling is in progress
    private inner class RatingScrollListener : RecyclerView.OnScrollListener() {

        /**
         * Mirrors the list's scroll state, moving only along IDLE to DRAGGING to SETTLING to IDLE,
         * or from IDLE straight to whatever new state is reported.
         */
        private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // From IDLE any reported state is taken at once, e.g. IDLE then SETTLING is recorded
            // even without a drag; the branches below then find nothing to swap.
            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Back to IDLE from whichever active state is stored; if the stored value is
                    // already IDLE, both swaps fail and it stays IDLE.
                    if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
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
            // Only movement during an active drag or fling is counted, e.g. three scroll callbacks
            // with dy 40, 30 and -10 while DRAGGING add 60 to scrollOffset.
            if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                scrollOffset.getAndAdd(dy)
            }
        }
    }
}
