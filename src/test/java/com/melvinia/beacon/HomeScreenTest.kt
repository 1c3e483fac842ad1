/*
 * Opens the widget on its home screen and checks what the config and overrides decide: the tabs,
 * the colour, suggested articles, search, the Ask chooser, init errors and open and close events.
 * The SDK is started with a null second argument, so each test builds Beacon itself through init,
 * and the opening-error test skips init first. openHome follows BeaconActivity to HomeActivity via
 * Screens and waits for a text that proves loading finished. Some tests call init a second time
 * with another beacon id, and the later build replaces the earlier one for the screens opened
 * after it.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melvinia.beacon.internal.presentation.common.widget.ClearableEditText
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.BeaconEventLifecycleHandler
import com.melvinia.beacon.ui.BeaconOnClosedListener
import com.melvinia.beacon.ui.BeaconOnOpenedListener
import com.melvinia.beacon.ui.R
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

/** Opening the widget on its home screen, from BeaconActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app, null)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    private fun init(beaconId: String = StandIn.BEACON_ID) =
        Beacon.Builder().withBeaconId(beaconId).withContext(app).build()

    /** Starts the activity that was last asked for, as Android would. */
    private val screens = Screens(app)
    private fun next() = screens.next()
    private fun waitUntil(activity: Activity, condition: (List<String>) -> Boolean) = screens.waitUntil(activity, condition)
    private fun texts(view: View) = Screens.texts(view)

    /** BeaconActivity.open as a host calls it, then the home screen it hands on to, loaded. */
    private fun openHome(open: () -> Unit = { BeaconActivity.open(app) }, loaded: String = "Getting started"): HomeActivity {
        open()
        next()
        val home = next() as HomeActivity
        waitUntil(home) { loaded in it }
        return home
    }

    private fun assertThrowsInit(message: String, block: () -> Unit) {
        // Only SDKInitException with exactly this message passes; any other exception propagates,
        // and no exception at all fails.
        try { block() } catch (e: SDKInitException) { assertEquals(message, e.message); return }
        throw AssertionError("no SDKInitException")
    }

    @Test fun opensOnHomeThemedWithTheConfigAndBothTabs() {
        init()
        val home = openHome()
        val tabs = home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.homeTabs)
        assertTrue(tabs.isShown)
        assertEquals(listOf("Answers", "Ask"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The app bar's plain ColorDrawable must carry the configured colour as an ARGB int.
        assertEquals(0xFF3366CC.toInt(), (home.findViewById<View>(R.id.homeAppBarContainer).background as ColorDrawable).color)
        assertEquals("What can we help you with?", home.findViewById<ClearableEditText>(R.id.answersSearchView).hint.toString())
    }

    @Test fun theConfigDecidesTheTabs() {
        init()
        // With messaging switched off only Answers remains: the tabs hide and the pager stays on
        // page 0.
        Beacon.setOverrideMessagingEnabled(false)
        val answersOnly = openHome()
        assertFalse(answersOnly.findViewById<View>(R.id.homeTabs).isShown)
        assertEquals(0, answersOnly.findViewById<ViewPager>(R.id.homeViewPager).currentItem)

        // With docs also switched off, home shows only the Ask page at index 1, loaded once "Chat"
        // appears.
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false))
        val askOnly = openHome(loaded = "Chat")
        assertFalse(askOnly.findViewById<View>(R.id.homeTabs).isShown)
        assertEquals(1, askOnly.findViewById<ViewPager>(R.id.homeViewPager).currentItem)

        // With a beacon id whose docs are off and the overrides cleared, home finishes at once and
        // the message form is started in its place.
        init(StandIn.DOCS_OFF_BEACON_ID)
        Beacon.setConfigOverrides(BeaconConfigOverrides())
        BeaconActivity.open(app)
        next()
        val home = next()
        waitUntil(home) { home.isFinishing }
        assertEquals(SendMessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun openingWithoutAnIdOrWithAnEmptySignatureThrows() {
        BeaconActivity.open(app)
        // The exception surfaces while next() creates BeaconActivity, not at the open call.
        assertThrowsInit("Beacon must be initialised, use Beacon.Builder()") { next() }
        init()
        // An empty signature is refused in the same way once Beacon is initialised.
        BeaconActivity.openInSecureMode(app, "")
        assertThrowsInit("You are trying to open a Beacon is Secure Mode without providing a signature") { next() }
    }

    @Test fun suggestedArticlesComeFromTheOverridesWhenSet() {
        init()
        Beacon.setOverrideSuggestedArticles(listOf("art-6", "art-5", "art-4", "art-3", "art-2", "art-1"))
        val home = openHome(loaded = "Use the mobile app")
        val list = texts(home.findViewById<RecyclerView>(R.id.answersArticleRecycler))
        // Rows give two texts each, title first, so even indexes are titles; the first three
        // follow the override order, not the ids' order.
        assertEquals(listOf("Use the mobile app", "Cancel your subscription", "Billing and invoices"), list.filterIndexed { i, _ -> i % 2 == 0 }.take(3))
        // Six ids were given, but the list is cut to ARTICLE_SUGGESTION_LIMIT.
        assertEquals(Beacon.ARTICLE_SUGGESTION_LIMIT, home.findViewById<RecyclerView>(R.id.answersArticleRecycler).adapter!!.itemCount)
    }

    @Test fun searchShowsMatchesLoadsMoreOnScrollAndResets() {
        init()
        val home = openHome()
        val search = home.findViewById<ClearableEditText>(R.id.answersSearchView)
        val list = home.findViewById<RecyclerView>(R.id.answersArticleRecycler)
        search.setText("password")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A search replaces the suggestions, so a suggested title disappearing shows the results
        // are in.
        waitUntil(home) { "Reset your password" in it && "Billing and invoices" !in it }

        search.setText("e")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil(home) { "Invite your team" in it }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // A one-letter query matches more than one page; scrolling to the end loads the rest,
        // seven in all.
        waitUntil(home) { list.adapter!!.itemCount == 7 }

        search.setText("zebra")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil(home) { it.any { text -> text.startsWith("We couldn't find any articles") } }

        search.setText("")
        // The clear listener is called directly, as the clear button would call it; the
        // suggestions come back.
        search.onClearListener!!.didClearText()
        waitUntil(home) { "Getting started" in it }
    }

    @Test fun opensOnSearchResultsForTheSearchScreen() {
        init()
        // The SEARCH_SCREEN argument becomes the query, so home opens on its results instead of
        // the suggestions.
        val home = openHome({ BeaconActivity.open(app, BeaconScreens.SEARCH_SCREEN, arrayListOf("invoices")) }, "Billing and invoices")
        assertEquals("invoices", home.findViewById<ClearableEditText>(R.id.answersSearchView).text.toString())
        assertFalse("Getting started" in texts(home.window.decorView))
    }

    @Test fun askChooserShowsAgentsAndOpensMessageOrChat() {
        init()
        val home = openHome()
        home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        waitUntil(home) { "Message" in it && "Chat" in it }
        assertTrue(home.findViewById<View>(R.id.homeAskAgents).isShown)
        // Both icons sit on the beacon colour at half alpha
        assertEquals(listOf(0x803366CC.toInt(), 0x803366CC.toInt()), listOf(R.id.homeAskChooseEmailImage, R.id.homeAskChooseChatImage)
            .map { home.findViewById<View>(it).backgroundTintList!!.defaultColor })
        home.findViewById<View>(R.id.homeAskChooseEmail).performClick()
        // The message form is started through the application, while chat is started by home for a
        // result, so each is read from a different shadow.
        assertEquals(SendMessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.homeAskChatChooseChat).performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test fun theAskPageKeepsItsHeadingAfterASearch() {
        init()
        val home = openHome()
        home.findViewById<ClearableEditText>(R.id.answersSearchView).apply { setText("password") }
            .onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil(home) { "Reset your password" in it && "Billing and invoices" !in it }
        home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        waitUntil(home) { "Message" in it }
        assertTrue(home.findViewById<View>(R.id.homeAskTitle).isShown && home.findViewById<View>(R.id.homeAskSubTitle).isShown)
    }

    @Test fun aRegisteredHandlerHearsOpenedAndClosed() {
        val heard = mutableListOf<String>()
        // Registered before init, the handler hears "opened" when the widget's screens come up.
        app.registerActivityLifecycleCallbacks(BeaconEventLifecycleHandler(
            object : BeaconOnOpenedListener { override fun onOpened() { heard += "opened" } },
            object : BeaconOnClosedListener { override fun onClosed() { heard += "closed" } }))
        init()
        openHome()
        assertEquals(listOf("opened"), heard)
        // Pausing, stopping and destroying the last screen is what produces "closed".
        screens.last!!.pause().stop().destroy()
        assertEquals(listOf("opened", "closed"), heard)
    }
}
