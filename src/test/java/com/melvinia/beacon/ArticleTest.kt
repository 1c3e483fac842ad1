/*
 * Drives the article screen under Robolectric. Each test opens home through BeaconActivity, taps a
 * suggested article and finishes the page load by hand on the web view's shadow. It then checks
 * the rating question, link handling, stored feedback or the layout of the Ask page. StandIn
 * starts the SDK before every test and stops Koin after it. Feedback checks read StandIn's
 * "articleFeedback" records and compare only those added during the test.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reading, following and rating an article opened from home, and home's Ask page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screens = Screens(app)

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    /**
     * Two screens are taken in turn: the first is discarded, and the second must be HomeActivity
     * or the cast throws. Waiting for "Getting started" makes sure the suggestions are on screen
     * before a test looks for them.
     */
    private fun openHome(): HomeActivity {
        BeaconActivity.open(app)
        screens.next()
        val home = screens.next() as HomeActivity
        screens.waitUntil(home) { "Getting started" in it }
        return home
    }

    /** Taps a suggestion on home and waits for its card. */
    private fun openSuggestion(home: HomeActivity, title: String): ArticleActivity {
        // Only rows that are already laid out are searched. first throws NoSuchElementException
        // when no visible row shows the title, which fails the test at once.
        val list = home.findViewById<RecyclerView>(R.id.answersArticleRecycler)
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in Screens.texts(it) }.performClick()
        val article = screens.next() as ArticleActivity
        screens.waitUntil(article) { title in it }
        return article
    }

    private fun stack(article: Activity) = article.findViewById<RecyclerView>(R.id.articleCardStackView)

    /** The top card's web view; the stand-in for the page engine finishes loading it, as a phone's would. */
    private fun topPage(article: Activity): WebView {
        val stack = stack(article)
        // The top card is the last adapter position: with two cards, it is position 1. The holder
        // only exists once the card is laid out, and the !! turns a missing one into an immediate
        // failure.
        val card = stack.findViewHolderForAdapterPosition(stack.adapter!!.itemCount - 1)!!.itemView
        // The shadow returns the client that the screen set on the web view. Calling its
        // onPageFinished is what marks the load as done here.
        return card.findViewById<WebView>(R.id.articleWebView).also { shadowOf(it).webViewClient.onPageFinished(it, "https://docs.example") }
    }

    /**
     * Advances the looper clock in 50 ms steps: runFor(2500) makes 50 steps, and integer division
     * drops any remainder under 50 ms. The short real sleep between steps gives other threads time
     * to post their results.
     */
    private fun runFor(millis: Long) = repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /**
     * Sends a DOWN and UP pair at local point (10, 10), 50 ms apart on the event clock. The view
     * therefore goes through its touch handling, not the direct click that performClick gives.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /** The ratings the stand-in stored: beacon, article and rating of each, in order. */
    private fun storedFeedback() = StandIn.helpDesk("articleFeedback")
        .map { listOf(it["beaconId"], it["articleId"], it["rating"]) }

    @Test fun readsASuggestedArticleWithTheRatingQuestionAndClosesOnATapOutside() {
        val article = openSuggestion(openHome(), "Getting started")
        val page = topPage(article)
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Create an account"))
        screens.waitUntil(article) { "Did this answer your question?" in it }
        val rating = article.findViewById<View>(R.id.ratingView)
        // The question must be laid out with a height and must end inside its parent.
        assertTrue(rating.height > 0 && rating.bottom <= (rating.parent as View).height)
        assertTrue(article.findViewById<View>(R.id.btnPositiveRating).isShown && article.findViewById<View>(R.id.btnNegativeRating).isShown)

        // With a single card, a click on articleClickable finishes the activity.
        article.findViewById<View>(R.id.articleClickable).performClick()
        screens.waitUntil(article) { article.isFinishing }
    }

    @Test fun aLinkToAnotherArticleOpensANewCardAndOtherLinksLeave() {
        val article = openSuggestion(openHome(), "Getting started")
        val page = topPage(article)
        // A link to an /article/ URL is handled inside the screen: a second card is pushed, and
        // the stack then holds two.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://docs.demo.example/article/2-reset-password")
        screens.waitUntil(article) { "Reset your password" in it }
        assertEquals(2, stack(article).adapter!!.itemCount)

        val elsewhere = topPage(article)
        shadowOf(elsewhere).webViewClient.shouldOverrideUrlLoading(elsewhere, "https://example.org/pricing")
        // Any other link is handed on as an ACTION_VIEW intent, with the URL as its data.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/pricing", opened.action to opened.dataString)

        // With two cards, clicking outside the top one only removes that card: the stack drops to
        // one and the activity stays open.
        stack(article).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.articleClickable).performClick()
        screens.waitUntil(article) { stack(article).adapter!!.itemCount == 1 }
        assertFalse(article.isFinishing)
    }

    @Test fun helpfulIsStoredThenThankedAndTheQuestionGoes() {
        val article = openSuggestion(openHome(), "Getting started")
        topPage(article)
        screens.waitUntil(article) { "Did this answer your question?" in it }
        // Counting first makes the check ignore records from earlier tests and compare only the
        // record this tap adds.
        val stored = storedFeedback().size
        tap(article.findViewById(R.id.btnPositiveRating))
        runFor(2500)
        assertTrue(article.findViewById<View>(R.id.escalationFeedbackThanks).visibility == View.VISIBLE)
        assertEquals(listOf(listOf(StandIn.BEACON_ID, "art-1", "positive")), storedFeedback().drop(stored))
        assertFalse(article.findViewById<View>(R.id.ratingView).isShown)
    }

    @Test fun docsOnlyTheRatingFadesAndTheRefreshedCardStillFollowsLinks() {
        Beacon.setOverrideMessagingEnabled(false)
        val article = openSuggestion(openHome(), "Getting started")
        topPage(article)
        screens.waitUntil(article) { "Did this answer your question?" in it }
        // A click with no touch, as an accessibility service gives it: no animation defers the dismissal.
        article.findViewById<View>(R.id.btnPositiveRating).performClick()
        runFor(2500)
        assertFalse(article.findViewById<View>(R.id.ratingView).isShown)
        val page = topPage(article)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://docs.demo.example/article/2-reset-password")
        screens.waitUntil(article) { "Reset your password" in it }
    }

    @Test fun docsOnlyANotHelpfulTapFadesTheRatingOnceItsAnimationEnds() {
        Beacon.setOverrideMessagingEnabled(false)
        val article = openSuggestion(openHome(), "Getting started")
        topPage(article)
        screens.waitUntil(article) { "Did this answer your question?" in it }
        tap(article.findViewById(R.id.btnNegativeRating))
        runFor(2500)
        assertFalse(article.findViewById<View>(R.id.ratingView).isShown)
    }

    @Test fun notHelpfulOpensTheSheetWhoseChoiceLandsOnTheHomeTab() {
        val home = openHome()
        val pager = home.findViewById<ViewPager>(R.id.homeViewPager)
        val stored = storedFeedback().size
        // Each round pairs an article with the choice tapped on the sheet and the home tab that
        // choice must select. For example, escalationCardTalk leads to HomeTab.ASK.
        for ((title, choice, tab) in listOf(
            Triple("Reset your password", R.id.escalationCardTalk, HomeTab.ASK),
            Triple("Billing and invoices", R.id.escalationCardSearch, HomeTab.ANSWER))) {
            val article = openSuggestion(home, title)
            topPage(article)
            screens.waitUntil(article) { "Did this answer your question?" in it }
            tap(article.findViewById(R.id.btnNegativeRating))
            runFor(600)
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet.isShowing)
            sheet.findViewById<View>(choice).performClick()
            screens.waitUntil(article) { article.isFinishing }
            val result = shadowOf(article)
            assertEquals(tab, ArticleActivity.getRatingDestinationTab(result.resultIntent))
            // Delivers the article's result to home against the intent that home started for a
            // result, as happens when a started screen returns.
            shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, result.resultCode, result.resultIntent)
            // The pager page is compared with the tab's ordinal, so the order of HomeTab must
            // match the page order.
            screens.waitUntil(home) { pager.currentItem == tab.ordinal }
            // Going back to the first tab brings the suggestion list back before the next round
            // searches it for a title.
            home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(0)!!.select()
        }
        // One negative rating is stored per article, in the order the rounds ran.
        assertEquals(listOf("art-2", "art-4").map { listOf(StandIn.BEACON_ID, it, "negative") }, storedFeedback().drop(stored))
    }

    @Test fun theAskPageShowsItsCardsInsideThePageUnderTheTitle() {
        val home = openHome()
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        screens.waitUntil(home) { "Message" in it && "Chat" in it }
        val page = home.findViewById<View>(R.id.homeAskChooserView)
        val header = home.findViewById<View>(R.id.homeAskToolBarExtension)
        for (id in listOf(R.id.homeAskChooseEmailContainer, R.id.homeAskChatChooseChatContainer)) {
            val card = home.findViewById<View>(id)
            // The card's top is measured from the page's top in window coordinates. It must sit
            // below the header's bottom, and the whole card must end within the page height.
            val top = IntArray(2).also { card.getLocationInWindow(it) }[1] - IntArray(2).also { page.getLocationInWindow(it) }[1]
            assertTrue("card $id at $top, ${card.height} high, page ${page.height}", card.height > 0 && top >= header.bottom && top + card.height <= page.height)
        }
    }
}
