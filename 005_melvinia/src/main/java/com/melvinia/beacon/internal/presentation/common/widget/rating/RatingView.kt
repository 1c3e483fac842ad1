/*
 * Shows a two-button rating bar in which each button drives its own Lottie animation from touch
 * gestures, while the host supplies the click callbacks. A RatingAnimationOnTouchListener turns a
 * held press into a play to the loop section and then an endless back-and-forth loop. A release
 * becomes a play to the end plus a click, and a drag or cancel becomes a reverse back to zero.
 * RatingAnimation reports start, revert and end through callbacks that press or restore the
 * button, open the negative escalation dialog and run any dismissal that dismiss() deferred while
 * an animation was playing. show() must run before any negative animation ends, since the
 * escalation reads docsOnly and clickHandlers, which throw while unset.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.animateButton
import com.melvinia.beacon.internal.presentation.extensions.views.crossfade
import com.melvinia.beacon.internal.presentation.extensions.views.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.makeOpaque
import com.melvinia.beacon.internal.presentation.extensions.views.restoreButton
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.throttledClick
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates
import org.koin.core.inject

@SuppressLint("ClickableViewAccessibility")
internal class RatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponentHolder {

    /**
     * Resolved through Koin on first access, which happens in applyStrings.
     */
    private val stringResolver: BeaconStrings by inject()

    /**
     * Set only by show(); the notNull delegate throws if showNegativeRatingEscalation reads it
     * first.
     */
    private var docsOnly by Delegates.notNull<Boolean>()
    /**
     * Also assigned only by show(); showNegativeRatingEscalation passes on its search and talk
     * callbacks.
     */
    private lateinit var clickHandlers: RatingViewClicks

    /**
     * Set by dismiss() while an animation plays and cleared only by show(), so until then every
     * qualifying animation end calls dismissInternal again.
     */
    private var shouldBeDismissed = false
    private var pendingOnDismissed: (() -> Unit)? = null
    /**
     * Kept so resetSelections can cancel the pressed-button animation started in onAnimationStart.
     */
    private var positiveButtonAnimator: ViewPropertyAnimator? = null
    private var negativeButtonAnimator: ViewPropertyAnimator? = null

    /**
     * Resource values are read on first use and cached; they time the whole view's fade-out and
     * the thanks panel's crossfade.
     */
    private val thanksFeedbackAnimOutDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
    }

    private val thanksFeedbackAnimOutDuration: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
    }

    private val thanksFeedbackAnimInDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
    }

    /**
     * Scaled by loopProgress in onAnimationRevert: a revert at progress 0.2 gives 0.2 / 0.4 = 0.5
     * of this value as the restore delay.
     */
    internal val revertAnimInDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }

    init {
        // Inflates the bar layout into this ConstraintLayout, so every findViewById below finds
        // its children.
        View.inflate(context, R.layout.hs_beacon_view_rating_bar, this)
        val positiveAnimationView = findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation)
        // Start presses the button image down and keeps its animator; revert restores it after a
        // delay proportional to how far the animation had got.
        val positiveAnimation = RatingAnimation(positiveAnimationView).apply {
            onAnimationStart = {
                positiveButtonAnimator = findViewById<ImageView>(R.id.btnPositiveRating).animateButton(
                    isPressed = true
                )
            }
            onAnimationRevert = { loopProgress ->
                findViewById<ImageView>(R.id.btnPositiveRating).restoreButton(
                    delay = (revertAnimInDelay * loopProgress).toLong()
                )
            }
            onAnimationEnd = {
                dismissIfPending()
            }
        }
        val negativeAnimationView = findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation)
        val negativeAnimation = RatingAnimation(negativeAnimationView).apply {
            onAnimationStart = {
                negativeButtonAnimator = findViewById<ImageView>(R.id.btnNegativeRating).animateButton(
                    isPressed = true
                )
            }

            onAnimationRevert = { loopProgress ->
                findViewById<ImageView>(R.id.btnNegativeRating).restoreButton(
                    delay = (revertAnimInDelay * loopProgress).toLong()
                )
            }

            // Escalation runs once the negative animation finishes, and only does anything when
            // docsOnly is false. A dismissal that waited for this animation runs here too.
            onAnimationEnd = {
                showNegativeRatingEscalation()
                dismissIfPending()
            }
        }
        // Each button gets its own listener and animation, so the two gestures keep separate
        // state.
        findViewById<ImageView>(R.id.btnPositiveRating).setOnTouchListener(RatingAnimationOnTouchListener(positiveAnimation))
        findViewById<ImageView>(R.id.btnNegativeRating).setOnTouchListener(RatingAnimationOnTouchListener(negativeAnimation))
    }

    /**
     * Called from onFinishInflate, so the texts are set only when this view is inflated from XML.
     */
    private fun applyStrings() {
        findViewById<TextView>(R.id.ratingBarText).text = stringResolver.ratingBarText()
        findViewById<Button>(R.id.hs_beacon_feedbackText).text = stringResolver.feedbackText()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyStrings()
    }

    fun bindToArticleContainer(container: ViewGroup) {
        // Forward touches on the animation area to the article container and consume them
        findViewById<Space>(R.id.animationSpace).setOnTouchListener { _, event ->
            container.onTouchEvent(event)
            // Returning true keeps the Space as the target for the rest of the gesture, so the
            // container receives all of it.
            return@setOnTouchListener true
        }
    }

    fun show(
        docsOnly: Boolean,
        clickHandlers: RatingViewClicks
    ) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers

        // Drops any dismissal deferred from an earlier showing before the view is reset.
        shouldBeDismissed = false
        // resetSelections leaves everything hidden; the two show() calls at the end reveal the
        // view and its content again.
        resetSelections()
        // Clicks reach the host through throttledClick; the touch listener triggers them by
        // calling performClick on release.
        findViewById<ImageView>(R.id.btnPositiveRating).throttledClick { v ->
            clickHandlers.positiveClick(v)
        }

        findViewById<ImageView>(R.id.btnNegativeRating).throttledClick { v ->
            clickHandlers.negativeClick(v)
        }

        show()
        findViewById<Group>(R.id.ratingViewContent).show()
    }

    /**
     * Crossfades from the content group to the thanks panel after thanksFeedbackAnimInDelay and
     * returns this view for chaining.
     */
    fun showThanksForFeedback() = this.also {
        findViewById<View>(R.id.escalationFeedbackThanks).crossfade(
            findViewById<Group>(R.id.ratingViewContent),
            true,
            thanksFeedbackAnimInDelay
        )
    }

    /**
     * Fades the whole view out after thanksFeedbackAnimOutDelay over
     * thanksFeedbackAnimOutDuration, then runs onDismissed if given.
     */
    private fun dismissInternal(onDismissed: (() -> Unit)? = null) {
        fadeOut(
            duration = thanksFeedbackAnimOutDuration,
            startDelay = thanksFeedbackAnimOutDelay,
            onEnd = onDismissed
        )
    }

    /**
     * Runs a dismissal that dismiss() deferred while an animation was running.
     */
    private fun dismissIfPending() {
        if (shouldBeDismissed) {
            dismissInternal(pendingOnDismissed)
        }
    }

    /**
     * True while either Lottie view is playing, including the infinite loop of a held press, so a
     * dismissal then waits for the release to finish.
     */
    private fun isAnimating() =
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating ||
            findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating

    fun dismiss(onDismissFinished: () -> Unit) {
        // While either Lottie animation is running, dismissal is deferred to the animations' end
        // callbacks.
        if (isAnimating()) {
            pendingOnDismissed = onDismissFinished
            shouldBeDismissed = true
        } else {
            dismissInternal(onDismissFinished)
        }
    }

    /**
     * Cancels running animations and restores alpha. It leaves the whole view, the content group
     * and the thanks panel hidden. show() reveals the container and the content group afterwards.
     */
    fun resetSelections() {
        // Stops both Lottie animations and both button animators before visibility is reset.
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()
        negativeButtonAnimator?.cancel()
        positiveButtonAnimator?.cancel()
        findViewById<Group>(R.id.ratingViewContent).show()
        // Buttons are made visible and the thanks panel opaque, so the next show() starts from the
        // unselected state.
        findViewById<ImageView>(R.id.btnPositiveRating).show()
        findViewById<ImageView>(R.id.btnNegativeRating).show()
        findViewById<View>(R.id.escalationFeedbackThanks).makeOpaque()
        hide()
        findViewById<Group>(R.id.ratingViewContent).hide()
        findViewById<View>(R.id.escalationFeedbackThanks).hide()
    }

    /**
     * Does nothing when docsOnly is true; otherwise opens the bottom dialog with the host's search
     * and talk callbacks and makes this view opaque now and again when the dialog is cancelled.
     */
    internal fun showNegativeRatingEscalation() = if (!docsOnly) {
        RatingNegativeBottomDialog(context).show(
            onSearchClick = clickHandlers.onSearchClick,
            onTalkClick = clickHandlers.onTalkClick,
            onCancelListener = { makeOpaque() }
        )
        makeOpaque()
    } else {
    }

    /**
     * Wraps one Lottie view whose progress runs from 0 to 1, treats LOOP_SECTION 0.4 to 0.55 as
     * the hold region and turns frame updates into the three callbacks.
     */
    internal class RatingAnimation(private val lottieAnimationView: LottieAnimationView) {
        var onAnimationStart: () -> Unit = {}
        var onAnimationRevert: (Float) -> Unit = {}
        var onAnimationEnd: () -> Unit = {}
        /**
         * Written by the touch listener through isLongPress; true while the finger is down.
         */
        var shouldLoop = false

        /**
         * Makes onAnimationRevert fire once per reverse; reset when a play starts at fraction 0.
         */
        private var notifiedRevert = false

        val progress: Float
            get() = lottieAnimationView.progress

        /**
         * Progress as a share of the loop start, e.g. 0.3 / 0.4 = 0.75; inside the loop section it
         * exceeds 1, up to 0.55 / 0.4 = 1.375.
         */
        val loopProgress: Float
            get() = progress / LOOP_SECTION.start

        /**
         * Negative speed means backward play; reverse() sets speed to 0 - 1 = -1.
         */
        val isReverse: Boolean
            get() = lottieAnimationView.speed < MIN_PROGRESS

        init {
            lottieAnimationView.addAnimatorUpdateListener { valueAnimator ->
                // Rounded to two decimals so the start of the loop section can be matched exactly
                val precisionProgress = round(progress * 100f) / 100f
                val fraction = valueAnimator.animatedFraction
                // Branches are tried in order, so fraction 0 or 1 wins over the loop and revert
                // checks; e.g. progress 0.4012 rounds to 0.4 and starts the loop while shouldLoop
                // holds.
                when {
                    fraction == MIN_PROGRESS -> {
                        notifiedRevert = false
                        onAnimationStart()
                    }
                    fraction == MAX_PROGRESS -> {
                        if (hasEnded()) {
                            onAnimationEnd()
                        }
                    }
                    shouldLoop -> {
                        if (precisionProgress == LOOP_SECTION.start) {
                            loop()
                        }
                    }
                    isReverse and !notifiedRevert -> {
                        notifiedRevert = true
                        onAnimationRevert(loopProgress)
                    }
                }
            }
        }

        /**
         * Plays once from 0 up to the loop start; reaching 0.4 with shouldLoop still true then
         * triggers loop().
         */
        fun longPressed() = lottieAnimationView.run {
            repeatCount = 0
            speed = MAX_PROGRESS
            setMinAndMaxProgress(MIN_PROGRESS, LOOP_SECTION.start)
            playAnimation()
        }

        fun loop() {
            // The repeatCount check stops loop() from restarting playback on each later frame that
            // rounds to 0.4 once looping has begun.
            if (shouldLoop && lottieAnimationView.repeatCount != ValueAnimator.INFINITE) {
                lottieAnimationView.run {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    speed = MAX_PROGRESS
                    setMinAndMaxProgress(LOOP_SECTION.start, LOOP_SECTION.endInclusive)
                    playAnimation()
                }
            }
        }

        /**
         * Plays backward from the current progress to 0 and clears any infinite repeat left by
         * loop().
         */
        fun reverse() = lottieAnimationView.run {
            repeatCount = 0
            speed = MIN_PROGRESS - MAX_PROGRESS
            setMinAndMaxProgress(MIN_PROGRESS, progress)
            playAnimation()
        }

        /**
         * Plays forward from the current progress to 1, e.g. from 0.5 mid-loop; reaching 1 fires
         * onAnimationEnd.
         */
        fun complete() = lottieAnimationView.run {
            repeatCount = 0
            speed = MAX_PROGRESS
            setMinAndMaxProgress(progress, MAX_PROGRESS)
            playAnimation()
        }

        /**
         * Requires forward play, so only a play that stops at exactly 1 counts as ended, never a
         * reverse.
         */
        fun hasEnded(): Boolean {
            return !isReverse && lottieAnimationView.progress == MAX_PROGRESS
        }

        private companion object {
            private val LOOP_SECTION: ClosedFloatingPointRange<Float> = 0.4f..0.55f
            private const val MIN_PROGRESS = 0f
            private const val MAX_PROGRESS = 1f
        }
    }

    /**
     * Turns one button's touch stream into press, loop, release and reverse calls on its
     * animation.
     */
    private class RatingAnimationOnTouchListener(private val animation: RatingAnimation) :
        View.OnTouchListener {
        private var startX = 0f
        private var startY = 0f
        /**
         * Mirrors into animation.shouldLoop, so the loop continues only while the finger stays
         * down.
         */
        private var isLongPress = false
            set(value) {
                field = value
                animation.shouldLoop = value
            }
        /**
         * performClick marks whether the release counts as a click; reverseEnabled marks that a
         * long press started the animation, so a reverse has something to undo.
         */
        private var performClick = false
        private var reverseEnabled = false

        /**
         * Bound to the Looper of the thread that builds the view; used only for the long-press
         * timer.
         */
        private val handler = Handler()

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    isLongPress = true
                    performClick = true
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(
                        {
                            // A callback from an earlier press is removed first. This check makes
                            // a release before LONG_CLICK_DURATION (400 ms) a no-op.
                            if (isLongPress) {
                                reverseEnabled = true
                                animation.longPressed()
                            }
                        },
                        LONG_CLICK_DURATION
                    )
                }
                MotionEvent.ACTION_MOVE -> {
                    val diffX = abs(event.x - startX)
                    val diffY = abs(event.y - startY)
                    // Moving 100 or more along either axis from the down point, in the view's own
                    // coordinates, cancels the click and reverses any long-press animation.
                    if (diffX >= MOVE_THRESHOLD || diffY >= MOVE_THRESHOLD) {
                        reverseAnimation()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    isLongPress = false
                    // After a move or cancel performClick is false, so the release neither
                    // completes the animation nor clicks.
                    if (performClick) {
                        animation.complete()
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    reverseAnimation()
                }
            }
            // Consuming every event keeps the whole gesture on this button and skips the button's
            // default touch handling.
            return true
        }

        private fun reverseAnimation() {
            performClick = false
            isLongPress = false
            if (reverseEnabled) {
                reverseEnabled = false
                animation.reverse()
            }
        }

        private companion object {
            /**
             * A press released before 400 ms stays a plain tap with no loop.
             */
            private const val LONG_CLICK_DURATION = 400L
            private const val MOVE_THRESHOLD = 100
        }
    }

    /**
     * Host callbacks: the two rating clicks go to the buttons, the search and talk ones to the
     * escalation dialog.
     */
    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )
}
