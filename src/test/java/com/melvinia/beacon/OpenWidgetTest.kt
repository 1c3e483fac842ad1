/*
 * Opens the SDK's screens as a host app would and steps through each started activity with
 * Screens: BeaconActivity first, then the CustomNavigateActivity router, which either starts the
 * target and finishes or stays open on an error view. Tests check where each screen is routed,
 * that missing arguments are rejected, secure mode with an HMAC signature, and the floating button
 * that builds the Beacon when attached. Before each test the provider starts without a Beacon, so
 * every test picks its own id.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.BeaconFabView
import com.melvinia.beacon.ui.R
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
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

/** Opening the widget on a given screen, in secure mode and from the floating button, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OpenWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Screens records every activity it starts in a shared companion list, which stopSdkKoin
     * closes after each test.
     */
    private val screens = Screens(app)

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app, null)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    private fun init(beaconId: String = StandIn.BEACON_ID) =
        Beacon.Builder().withBeaconId(beaconId).withContext(app).build()

    /** Opens [screen] as a host does and returns the routing screen BeaconActivity hands on to, once it is done. */
    private fun route(screen: BeaconScreens, vararg args: String): Activity {
        BeaconActivity.open(app, screen, arrayListOf(*args))
        // The first start is BeaconActivity itself. The second must be the router, so the wait
        // ends either when it finishes after routing or when it shows any text, such as its error.
        screens.next()
        val navigate = screens.next()
        assertEquals(CustomNavigateActivity::class.java, navigate.javaClass)
        screens.waitUntil(navigate) { navigate.isFinishing || it.isNotEmpty() }
        return navigate
    }

    /**
     * Takes the next queued start request and fails if nothing was started.
     */
    private fun opened() = shadowOf(app).nextStartedActivity.component!!.className

    @Test fun eachScreenOpensWhereTheRouterSendsIt() {
        init()
        // An article id lands on ArticleActivity, which must then render that article's text.
        route(BeaconScreens.ARTICLE_SCREEN, "art-2")
        val article = screens.next()
        assertEquals(ArticleActivity::class.java, article.javaClass)
        screens.waitUntil(article) { "Reset your password" in it }
        // With this id's configuration, DOCS is routed to SendMessageActivity.
        route(BeaconScreens.DOCS)
        assertEquals(SendMessageActivity::class.java.name, opened())
        route(BeaconScreens.MESSAGING)
        assertEquals(ConversationsActivity::class.java.name, opened())
        route(BeaconScreens.CHAT)
        assertEquals(ChatActivity::class.java.name, opened())
    }

    /**
     * With docs off for this id, the router stays open on its error view and starts nothing.
     */
    @Test fun aDisabledFeatureShowsTheMisconfigurationError() {
        init(StandIn.DOCS_OFF_BEACON_ID)
        val navigate = route(BeaconScreens.ARTICLE_SCREEN, "art-2")
        assertFalse(navigate.isFinishing)
        assertTrue(navigate.findViewById<View>(R.id.customNavigateErrorView).isShown)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test fun anArticleOrSearchScreenWithoutItsArgumentThrows() {
        init()
        for ((screen, message) in listOf(
            BeaconScreens.ARTICLE_SCREEN to "You cannot open an article screen without adding an article id",
            BeaconScreens.SEARCH_SCREEN to "You cannot open a search screen without adding a search term")) {
            // A blank argument counts as missing: SDKInitException is thrown while screens.next()
            // creates BeaconActivity.
            BeaconActivity.open(app, screen, arrayListOf(""))
            try { screens.next(); throw AssertionError("no SDKInitException") } catch (e: SDKInitException) { assertEquals(message, e.message) }
        }
    }

    @Test fun secureModeSignsTheCustomerWithTheSignature() {
        init(StandIn.DOCS_OFF_BEACON_ID)
        Beacon.identify("ann.secure@example.com", "Ann")
        // The signature is the HMAC-SHA256 of the identified email keyed for this beacon id,
        // written as lowercase hex with two digits per byte.
        val signature = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec("demo-2-secret".toByteArray(), "HmacSHA256"))
            doFinal("ann.secure@example.com".toByteArray()).joinToString("") { "%02x".format(it) }
        }
        BeaconActivity.openInSecureMode(app, signature)
        screens.next()
        val home = screens.next() as HomeActivity
        // HomeActivity routes on and finishes, landing on SendMessageActivity. Beacon keeps the
        // signature, and the server stored the customer under this beacon id.
        screens.waitUntil(home) { home.isFinishing }
        assertEquals(SendMessageActivity::class.java.name, opened())
        assertEquals(signature, Beacon.signature())
        val ann = StandIn.helpDesk("customers").single { it["beaconId"] == StandIn.DOCS_OFF_BEACON_ID && it["email"] == "ann.secure@example.com" }
        assertEquals("Ann", ann["name"])
    }

    @Test fun theFloatingButtonInitialisesOnAttachAndOpensHome() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun inflate() = (LayoutInflater.from(ContextThemeWrapper(host, R.style.hs_beacon_Theme))
            .inflate(R.layout.test_host_with_beacon_fab, null) as ViewGroup)
        val layout = inflate()
        val fab = layout.getChildAt(0) as BeaconFabView
        // No Beacon exists after inflation; setContentView attaches the button, which builds one
        // for BEACON_ID.
        assertFalse(Beacon.isEnabled())
        host.setContentView(layout)
        assertEquals(StandIn.BEACON_ID, Beacon.beaconId())

        // A click goes through BeaconActivity to HomeActivity, which must show its start content.
        fab.performClick()
        screens.next()
        val home = screens.next() as HomeActivity
        screens.waitUntil(home) { "Getting started" in it }

        val noId = inflate()
        (noId.getChildAt(0) as BeaconFabView).setBeaconId("")
        try { host.setContentView(noId); throw AssertionError("no exception") } catch (e: IllegalArgumentException) {
            assertEquals("BeaconId must be set for this View", e.message)
        }
    }
}
