/*
 * Shows a two-button rating widget whose buttons respond to touch. Holding a button for 400 ms
 * plays its Lottie animation up to a threshold and loops it there, releasing plays it to the end
 * and clicks, and moving away or cancelling rewinds it. RatingTouchListener turns touch events
 * into calls on RatingAnimation, which watches each animation frame and reports reset, reverse
 * progress and completion to callbacks set up in init. Those callbacks fade the buttons out and
 * back in, finish a deferred dismissal after the positive animation, and open the feedback dialog
 * after the negative one. bind must run before any animation completes, since it supplies docsOnly
 * and the click handlers.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.melvinia.beacon.ui.R
import com.melvinia.common.extensions.getLayoutInflater
import databinding.ArticleRatingBinding
import di.KoinAware
import dialogs.FeedbackDialog
import extensions.animateRevert
import extensions.fadeIn
import extensions.fadeOut
import extensions.hide
import extensions.resetView
import extensions.setOnDebouncedClick
import extensions.show
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates
import org.koin.core.component.inject
import strings.StringResolver

/**
 * Article rating widget with a positive and a negative button, each backed by a Lottie animation,
 * followed by a thanks message.
 */

@SuppressLint("ClickableViewAccessibility")
internal class ArticleRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinAware {

    /**
     * Resolved lazily from Koin on first use, which is in bindTexts.
     */
    private val stringResolver: StringResolver by inject()

    private val binding = ArticleRatingBinding.inflate(
        getLayoutInflater(), this, true
    )

    /**
     * Set only by bind; showFeedbackDialog reads it, so a negative animation finishing before bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var clickHandlers: RatingViewClicks

    /**
     * Delegates.notNull throws IllegalStateException if this is read before bind assigns it.
     */
    private var docsOnly by Delegates.notNull<Boolean>()
    /**
     * Set when dismiss is requested while an animation runs; the positive animation's completion
     * callback then performs the dismissal.
     */
    private var dismissPending = false
    /**
     * The fade-out animators are kept so reset can cancel them before showing the buttons again.
     */
    private var positiveAnimator: ViewPropertyAnimator? = null
    private var negativeAnimator: ViewPropertyAnimator? = null

    private var dismissCallback: (() -> Unit)? = null

    init {
        // When a play starts (fraction 0) the button fades to invisible and the animation shows in
        // its place. On the first reversed frame the button is brought back after a delay scaled
        // by progress / 0.4, so rewinding from 0.2 waits half of revertAnimInDelay.
        val positiveAnimation = RatingAnimation(binding.positiveLottieRatingAnimation).apply {
            setOnResetCallback {
                positiveAnimator = binding.btnPositiveRating.fadeOut(invisible = true)
            }
            setOnProgressCallback { ratio ->
                binding.btnPositiveRating.animateRevert(
                    delay = (revertAnimInDelay * ratio).toLong()
                )
            }
            setOnCompleteCallback {
                // Finishes a dismissal that dismiss() deferred while this animation was running.
                if (dismissPending) {
                    dismissAfterDelay(dismissCallback)
                }
            }
        }

        val negativeAnimation = RatingAnimation(binding.negativeLottieRatingAnimation).apply {
            setOnResetCallback {
                negativeAnimator = binding.btnNegativeRating.fadeOut(invisible = true)
            }
            setOnProgressCallback { ratio ->
                binding.btnNegativeRating.animateRevert(
                    delay = (revertAnimInDelay * ratio).toLong()
                )
            }
            // Opens the feedback dialog when the negative animation reaches its last frame going
            // forward.
            setOnCompleteCallback { showFeedbackDialog() }
        }

        // These listeners consume every touch, so the debounced click handlers are reached only
        // through performClick on release.
        binding.btnPositiveRating.setOnTouchListener(RatingTouchListener(positiveAnimation))
        binding.btnNegativeRating.setOnTouchListener(RatingTouchListener(negativeAnimation))
    }

    /**
     * Runs only when the view is inflated from XML; that is when the title and thanks texts are
     * filled in.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindTexts()
    }

    // Drives a rating button's Lottie animation and reports its reset, progress and completion.
    private class RatingAnimation(private val animationView: LottieAnimationView) {

        private var onResetCallback = {}
        private var onProgressCallback: (Float) -> Unit = {}
        private var onCompleteCallback = {}

        private var looping: Boolean = false
        /**
         * Makes the progress callback fire once per reverse run; it is cleared when the fraction
         * is back at 0.
         */
        private var thresholdReached: Boolean = false

        init {
            animationView.addAnimatorUpdateListener { onAnimationUpdate(it) }
        }

        private fun onAnimationUpdate(animator: ValueAnimator) {
            // This has to be rounded here.
            // Otherwise 0.8099999 might not meet the expectation of 0.81.
            val progress = getProgress()

            // For example, 0.3999 gives round(39.99) = 40, and 40 / 100 = 0.4, which equals
            // thresholdRange.start.
            val roundedProgress = round(progress * 100) / 100

            val availableAnimation = animator.animatedFraction

            // Branches are tried in order and the first match wins, so while looping is set the
            // reverse branch is never reached.
            when {
                availableAnimation == 0f -> {
                    thresholdReached = false
                    onResetCallback()
                }
                availableAnimation == 1f -> {
                    // A fraction of 1 also occurs at the end of playToThreshold or a reverse run;
                    // isAtEnd lets completion fire only when progress reaches 1 going forward.
                    if (isAtEnd()) {
                        onCompleteCallback()
                    }
                }
                // While the button is held, a frame whose rounded progress is 0.4 and whose
                // fraction is strictly between 0 and 1 switches to the threshold loop.
                looping -> if (roundedProgress == thresholdRange.start) {
                    loopAtThreshold()
                }
                // Report the progress once while the animation runs in reverse.
                isReversed() && !thresholdReached -> {
                    thresholdReached = true
                    // Ratio is progress / 0.4: a rewind starting at 0.5 gives 1.25, which delays
                    // the button's return, and one starting at 0.2 gives 0.5.
                    onProgressCallback(getProgressRatio())
                }
            }
        }

        fun setOnResetCallback(callback: () -> Unit) {
            onResetCallback = callback
        }

        fun setOnProgressCallback(callback: (Float) -> Unit) {
            onProgressCallback = callback
        }

        fun setOnCompleteCallback(callback: () -> Unit) {
            onCompleteCallback = callback
        }

        fun getProgress(): Float = animationView.progress

        // Ratio of the current progress to the start of the threshold range.
        fun getProgressRatio(): Float = getProgress().div(thresholdRange.start)

        fun isReversed(): Boolean {
            return animationView.speed < 0f
        }

        fun setLooping(value: Boolean) {
            looping = value
        }

        /**
         * Plays once from 0 up to 0.4; it is reached only after a 400 ms hold.
         */
        fun playToThreshold() {
            with(animationView) {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(0f, thresholdRange.start)
                playAnimation()
            }
        }

        fun loopAtThreshold() {
            // The repeatCount check stops later frames that round to 0.4 inside the loop from
            // restarting it.
            if (looping && animationView.repeatCount != LottieDrawable.INFINITE) {
                with(animationView) {
                    // REVERSE with INFINITE makes the animation bounce between 0.4 and 0.55 until
                    // another play call replaces these settings.
                    repeatMode = LottieDrawable.REVERSE
                    repeatCount = LottieDrawable.INFINITE
                    speed = 1f
                    setMinAndMaxProgress(thresholdRange.start, thresholdRange.endInclusive)
                    playAnimation()
                }
            }
        }

        fun reverseToStart() {
            with(animationView) {
                repeatCount = 0
                // A negative speed plays backwards from the current progress down to the minimum
                // set below.
                speed = -1f

                // Set min progress to 0 so that animation reverse stops when it reaches initial state.
                setMinAndMaxProgress(0f, animationView.progress)
                playAnimation()
            }
        }

        /**
         * Called on release. After a plain tap the progress is 0, so the whole animation plays;
         * after a hold it continues from the loop position.
         */
        fun playToEnd() {
            with(animationView) {
                repeatCount = 0
                speed = 1f

                // Start from the current progress so the animation plays on to the last frame.
                setMinAndMaxProgress(animationView.progress, 1f)
                playAnimation()
            }
        }

        fun isAtEnd(): Boolean {
            // The comparison is exact; playToEnd sets the maximum to 1, so a forward run ends
            // there.
            return !isReversed() && animationView.progress == 1f
        }

        private companion object {
            /**
             * A hold pauses at 0.4, and the loop runs between 0.4 and 0.55.
             */
            private val thresholdRange = 0.4f..0.55f
        }
    }

    // Plays the rating animation while a button is held and performs the click on release.
    private class RatingTouchListener(
        private val animation: RatingAnimation
    ) : View.OnTouchListener {

        /**
         * Long-press callbacks posted here are not removed on release; onLongPress ignores them
         * unless touching is set when they run.
         */
        private val handler = Handler()

        private var touching = false
        private var clickPending = false
        /**
         * True once the threshold animation has started, so cancelTouch knows it must rewind.
         */
        private var longPressed = false

        private var startX = 0f
        private var startY = 0f

        /**
         * Looping follows touching, so the animation loops at the threshold only while the finger
         * is down.
         */
        private fun setTouching(value: Boolean) {
            touching = value
            animation.setLooping(value)
        }

        private fun cancelTouch() {
            // Clearing this stops the later ACTION_UP from playing to the end or clicking.
            clickPending = false
            setTouching(false)

            if (longPressed) {
                longPressed = false
                animation.reverseToStart()
            }
        }

        private fun onLongPress() {
            if (touching) {
                longPressed = true
                animation.playToThreshold()
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    setTouching(true)
                    clickPending = true

                    // The 400 ms hold before the animation starts.
                    handler.postDelayed({ onLongPress() }, 400)
                }
                ACTION_UP -> {
                    setTouching(false)

                    // Skipped when a large move or a cancel has already ended the touch.
                    if (clickPending) {
                        animation.playToEnd()
                        v.performClick()
                    }
                }
                ACTION_MOVE -> {
                    // 100 px along either axis, measured in the view's coordinates from event.x
                    // and event.y.
                    val moveThreshold = 100f

                    val movedX = abs(event.x - startX)
                    val movedY = abs(event.y - startY)

                    if (movedX >= moveThreshold || movedY >= moveThreshold) {
                        cancelTouch()
                    }
                }
                ACTION_CANCEL -> {
                    cancelTouch()
                }
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true
        }
    }

    /**
     * The backdrop always consumes the event and ignores the result of container.onTouchEvent.
     */
    internal fun setContainerTouchListener(container: ViewGroup) {
        // Forward touches on the backdrop to the container.
        binding.backdrop.setOnTouchListener { _, event ->
            container.onTouchEvent(event)
            true
        }
    }

    private fun bindTexts() {
        binding.ratingTitle.text = stringResolver.ratingTitle()
        binding.thanksLayout.thanksText.text = stringResolver.ratingThanks()
    }

    // Stores the click handlers and resets the view to its initial state.
    fun bind(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        // Clears a dismissal deferred under an earlier binding; reset then drops its callback.
        dismissPending = false

        reset()

        binding.btnPositiveRating
            .setOnDebouncedClick { clickHandlers.positiveClick(it) }

        binding.btnNegativeRating
            .setOnDebouncedClick { clickHandlers.negativeClick(it) }

        // Leaves the widget hidden after reset has shown it, so it must be shown separately.
        hide()
    }

    fun showThanksFeedback(): ArticleRatingView {
        // Fades in the thanks layout after thanksFeedbackAnimInDelay and returns this so calls can
        // be chained.
        binding.thanksLayout.root.fadeIn(binding.ratingViewContent, true, thanksFeedbackAnimInDelay)
        return this
    }

    fun dismiss(onDismissFinished: () -> Unit) {
        when {
            // If either animation is still running, dismissal waits; only the positive animation's
            // completion callback acts on it.
            isAnimating() -> {
                dismissPending = true
                dismissCallback = onDismissFinished
            }
            else -> dismissAfterDelay(onDismissFinished)
        }
    }

    private fun dismissAfterDelay(onDismissFinished: (() -> Unit)?) {
        // Fades out this whole view, then passes onDismissFinished, which may be null, to fadeOut.
        fadeOut(
            delay = thanksFeedbackAnimOutDelay,
            duration = thanksFeedbackAnimOutDuration,
            onDismissFinished = onDismissFinished
        )
    }

    private fun showFeedbackDialog() {
        // With docsOnly set, no dialog appears and the negative animation only plays out.
        if (!docsOnly) {
            FeedbackDialog(context).show(
                clickHandlers.onSearchClick,
                clickHandlers.onTalkClick
            ) {
                // resetView runs right away and again from the dialog's callback.
                resetView()
            }
            resetView()
        }
    }

    fun reset() {
        // Drops any deferred dismissal callback; dismissPending itself is cleared only in bind.
        dismissCallback = null

        // Animations and fade animators are cancelled first, so a running fade-out cannot hide a
        // button after it is shown below.
        binding.positiveLottieRatingAnimation.cancelAnimation()
        binding.negativeLottieRatingAnimation.cancelAnimation()
        negativeAnimator?.cancel()
        positiveAnimator?.cancel()
        binding.ratingViewContent.hide()
        binding.btnPositiveRating.hide()
        binding.btnNegativeRating.hide()
        binding.thanksLayout.root.resetView()

        // The view, its content, both buttons and the thanks layout are shown again.
        show()
        binding.ratingViewContent.show()
        binding.btnPositiveRating.show()
        binding.btnNegativeRating.show()
        binding.thanksLayout.root.show()
    }

    private fun isAnimating(): Boolean {
        // True while either Lottie view is running; dismiss uses it to decide whether to defer.
        return binding.positiveLottieRatingAnimation.isAnimating ||
            binding.negativeLottieRatingAnimation.isAnimating
    }

    /**
     * positiveClick and negativeClick back the debounced button clicks; onSearchClick and
     * onTalkClick go to the feedback dialog.
     */
    data class RatingViewClicks(
        val positiveClick: (v: View) -> Unit,
        val negativeClick: (v: View) -> Unit,
        val onSearchClick: (v: View) -> Unit,
        val onTalkClick: (v: View) -> Unit
    )

    /**
     * These values are read from integer resources once, on first use.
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
     * The base delay for bringing a button back, scaled by the progress ratio when a rewind
     * starts.
     */
    private val revertAnimInDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }
}
