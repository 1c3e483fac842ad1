/*
 * Checks Beacon's static API over the PrefsBeaconDatastore that BeaconInitProvider installs. The
 * tests cover initialising through the Builder, storing and forgetting the user, attribute limits,
 * forms, config overrides, suggested articles and the dropping of stored config after an SDK
 * upgrade. Before each test the datastore is cleared and the provider is set up again, as on an
 * app start. Failures are checked through SDKInitException messages, compared word for word.
 */
package com.melvinia.beacon

import android.app.Application
import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.datastore.PrefsBeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's start and public API (Beacon.java) over the datastore the provider installs. */
@RunWith(RobolectricTestRunner::class)
class BeaconStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a value, so it reads whatever datastore the provider installed
     * last. The cast fails if a datastore of another type is in place.
     */
    private val store get() = BeaconInitProvider.datastore() as PrefsBeaconDatastore

    @Before fun startAsTheHostAppDoes() {
        // Clearing first means each test starts from the provider's own install, not from one left
        // by the previous test.
        Beacon.setDatastore(null)
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.melvinia.beacon.ui.beaconinitprovider")
    }

    /**
     * Each call runs the full Builder, so calling it again with another id initialises Beacon
     * again.
     */
    private fun init(id: String = "beacon-1", logs: Boolean = false) =
        Beacon.Builder().withBeaconId(id).withLogsEnabled(logs).withContext(app).build()

    private fun config(chat: Boolean = true, auth: BeaconAuthType = BeaconAuthType.basic) = BeaconConfigApi(
        id = "beacon-1", name = "Support", docsEnabled = true, messagingEnabled = true,
        messaging = MessagingConfigApi(expectedResponseTime = "1h", authType = auth, chatEnabled = chat)
    )

    /**
     * Only SDKInitException is caught, and its message must match exactly. A block that throws
     * nothing fails with AssertionError, and any other exception passes through and fails the
     * test.
     */
    private fun assertThrowsInit(message: String, block: () -> Unit) {
        try { block() } catch (e: SDKInitException) { assertEquals(message, e.message); return }
        throw AssertionError("no SDKInitException")
    }

    @Test fun autoInitialiseInstallsTheDatastoreButIsNotEnabledWithoutAnId() {
        assertFalse(Beacon.isEnabled())
        // Installing the datastore alone does not enable Beacon, because no Beacon id is set yet.
        assertThrowsInit("Beacon Id must be set") { Beacon.beaconId() }
        init()
        assertTrue(Beacon.isEnabled())
    }

    @Test fun autoInitialiseOffInTheManifestInstallsNothing() {
        Beacon.setDatastore(null)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        // With this meta-data flag set to false, the provider installs nothing. Calls then fail
        // until a Builder that is given a context installs a datastore.
        info.metaData = Bundle().apply { putBoolean("com.melvinia.beacon.SDKAutoInitialise", false) }
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.melvinia.beacon.ui.beaconinitprovider")
        val notInitialised = "Beacon not initialized. If you have disabled auto initialization via manifest meta data, " +
            "ensure Beacon is manually init using Beacon.Builder().withContext(context)"
        assertThrowsInit(notInitialised) { Beacon.isEnabled() }
        assertThrowsInit(notInitialised) { Beacon.Builder().withBeaconId("beacon-1").build() }
        init()
        assertEquals("beacon-1", Beacon.beaconId())
    }

    @Test fun manualInitialiseStoresIdAndLogsAndAChangedIdDropsConfigAndAgents() {
        Beacon.setDatastore(null)
        init(logs = true)
        assertEquals("beacon-1", Beacon.beaconId())
        assertTrue(Beacon.logsEnabled())
        // appId is taken from the package name, not from the Beacon id.
        assertEquals(app.packageName, store.appId)
        assertThrowsInit("A Beacon ID is required to initialize the library") { init(id = "") }

        store.setRawConfig(config())
        store.agents = listOf(BeaconAgent(1, "Ann", "A", null))
        // Initialising again with the same id keeps the stored config and agents; only a different
        // id clears both.
        init()
        assertTrue(store.configWithOverrides.isValid)
        assertEquals(1, store.agents.size)
        init(id = "beacon-2")
        assertFalse(store.configWithOverrides.isValid)
        assertTrue(store.agents.isEmpty())
    }

    @Test fun identifyStoresTheUserWithItsSpecialAttributes() {
        init()
        Beacon.identify("ann@example.com")
        assertEquals("ann@example.com", Beacon.email())
        assertFalse(store.isVisitor)
        Beacon.login("bob@example.com", "Bob")
        assertEquals("Bob", store.beaconUser.name)
        // A company of 75 characters is cut to 60, and an avatar that is not a URL is stored as
        // null. The name and job title are kept as given.
        Beacon.identify("cy@example.com", "Cy", "C".repeat(75), "Boss", "not a url")
        val user = store.beaconUser
        assertEquals("cy@example.com" to "Cy", user.email to user.name)
        assertEquals("C".repeat(60), user.company)
        assertEquals("Boss", user.jobTitle)
        assertNull(user.avatar)
        Beacon.identify("dee@example.com", null, null, null, "https://example.com/dee.png")
        assertEquals("https://example.com/dee.png", store.beaconUser.avatar)
        // An avatar given as an http URL is stored unchanged, and the customer is marked to be
        // identified.
        assertTrue(store.shouldIdentifyCustomer)
        assertThrowsInit("Login called with null or empty email. Call logout instead!") { Beacon.identify("") }
    }

    @Test fun anInvalidEmailIsDroppedAndTheEarlierOneKept() {
        init()
        Beacon.identify("ann@example.com")
        // Two rejected addresses in a row: each leaves the earlier email in place, even when a
        // name comes with it.
        Beacon.identify("ann@localhost")
        Beacon.identify("not an email", "Ann")
        assertEquals("ann@example.com", Beacon.email())
        Beacon.logout()
        // After logout there is no earlier email to keep, so an invalid one leaves the user with
        // none, and email() throws.
        Beacon.identify("not an email")
        assertFalse(Beacon.userHasEmail())
        assertThrowsInit("user Id (email) must be set, call Beacon.login()") { Beacon.email() }
    }

    @Test fun logoutForgetsTheUserAndClearEmptiesEverything() {
        init()
        Beacon.identify("ann@example.com", "Ann")
        Beacon.addAttributeWithKey("plan", "gold")
        Beacon.setSessionAttributes(mapOf("page" to "home"))
        Beacon.setFirebaseCloudMessagingToken("token-1")
        store.pushTokenRegistered = true
        Beacon.addPreFilledForm(PreFilledForm("Ann", "Hi"))
        store.contactFormDraft = PreFilledForm("Ann", "Draft")
        val installId = store.installId
        Beacon.logout()
        assertFalse(Beacon.userHasEmail())
        assertNull(store.name)
        assertTrue(store.isVisitor)
        assertTrue(store.userAttributes.isEmpty() && Beacon.getSessionAttributes().isEmpty())
        assertEquals("" to false, store.pushToken to store.pushTokenRegistered)
        assertEquals(PreFilledForm() to PreFilledForm(), store.preFilledForm to store.contactFormDraft)
        // Logout issues a new install id but keeps the Beacon id, so Beacon stays configured.
        assertNotEquals(installId, store.installId)
        assertEquals("beacon-1", Beacon.beaconId())

        // clear goes further than logout and disables Beacon, yet an install id still exists
        // afterwards.
        Beacon.clear()
        assertFalse(Beacon.isEnabled())
        assertTrue(store.installId.isNotEmpty())
    }

    @Test fun userAttributesAreLimitedTo30() {
        init()
        (1..30).forEach { assertTrue(Beacon.addAttributeWithKey("key$it", "value$it")) }
        // Once 30 attributes are stored, both a new key and a change to an existing key are
        // refused, and the existing value stays.
        assertFalse(Beacon.addAttributeWithKey("key31", "value31"))
        assertFalse(Beacon.addAttributeWithKey("key1", "changed"))
        assertEquals("value1", store.userAttributes["key1"])
        assertTrue(Beacon.removeAttribute("key1"))
        // removeAttribute reports whether the key was present: true the first time, false the
        // second.
        assertFalse(Beacon.removeAttribute("key1"))
        assertEquals(29, store.beaconUser.attributes.size)
        Beacon.clearAttributes()
        assertTrue(store.userAttributes.isEmpty())
    }

    @Test fun sessionAttributesAreLimitedTo20AndFiltered() {
        init()
        // A map of 20 entries is refused as a whole, and nothing from it is stored.
        assertFalse(Beacon.setSessionAttributes((1..20).associate { "key$it" to "value" }))
        assertTrue(Beacon.getSessionAttributes().isEmpty())
        val attributes = mapOf("page" to "home", " " to "blank key", "k".repeat(201) to "long key",
            "long value" to "v".repeat(10001), "empty value" to "")
        // Entries with a blank key, a key of 201 characters or a value of 10001 characters are
        // dropped one by one. The remaining entries, including the one with an empty value, are
        // stored, and the call succeeds.
        assertTrue(Beacon.setSessionAttributes(attributes))
        assertEquals(mapOf("page" to "home", "empty value" to ""), Beacon.getSessionAttributes())
    }

    @Test fun prefilledFormAndDraft() {
        init()
        val form = PreFilledForm("Ann", "Subject", "Message", mutableMapOf(7 to "seven"), listOf("content://a"), "ann@example.com")
        Beacon.addPreFilledForm(form)
        assertEquals(form, store.preFilledForm)
        Beacon.prefilledFormReset()
        assertEquals(PreFilledForm(), store.preFilledForm)
        store.contactFormDraft = form
        Beacon.contactFormReset()
        assertEquals(PreFilledForm(), store.contactFormDraft)
        // Prefilled custom fields are shown by default.
        assertTrue(store.showPrefilledCustomFields)
        Beacon.showPrefilledCustomFields(false)
        assertFalse(store.showPrefilledCustomFields)
    }

    @Test fun configOverridesApplyOverTheStoredConfig() {
        init()
        // With no config stored, all three features read as off.
        assertFalse(Beacon.docsEnabled() || Beacon.messagingEnabled() || Beacon.chatEnabled())
        store.setRawConfig(config())
        assertTrue(Beacon.docsEnabled() && Beacon.messagingEnabled() && Beacon.chatEnabled())
        Beacon.setOverrideDocsEnabled(false)
        Beacon.setOverrideChatEnabled(false)
        Beacon.setOverrideMessagingEnabled(false)
        assertFalse(Beacon.docsEnabled() || Beacon.messagingEnabled() || Beacon.chatEnabled())
        // setConfigOverrides replaces the single overrides set above: docs is enabled again even
        // though this object gives no docs value. Its colour and previous-messages flag are
        // applied over the stored config.
        Beacon.setConfigOverrides(BeaconConfigOverrides(chatEnabled = true, color = "#ff0000", enablePreviousMessages = false))
        assertTrue(Beacon.docsEnabled() && Beacon.chatEnabled())
        assertFalse(Beacon.previousMessagesEnabled())
        assertEquals("#ff0000", store.configWithOverrides.display.color)
    }

    @Test fun suggestedArticleOverrides() {
        init()
        Beacon.setOverrideSuggestedArticles(listOf("a1", "a2"))
        // Plain ids are wrapped as SuggestedArticleWithId and kept in the order given.
        assertEquals(listOf(SuggestedArticle.SuggestedArticleWithId("a1"), SuggestedArticle.SuggestedArticleWithId("a2")),
            store.suggestionArticles)
        val mixed = listOf(SuggestedArticle.SuggestedArticleWithUrl("Pricing", "https://example.com/p"),
            SuggestedArticle.SuggestedArticleWithId("a3"))
        Beacon.setOverrideSuggestedArticlesOrLinks(mixed)
        assertEquals(mixed, store.suggestionArticles)
        Beacon.resetSuggestedArticlesOverrides()
        assertTrue(store.suggestionArticles.isEmpty())
    }

    @Test fun getters() {
        assertEquals("2.3.0", Beacon.version())
        init()
        assertFalse(Beacon.logsEnabled())
        assertFalse(Beacon.userHasEmail())
        // The signature is empty until one is stored, and authType reads basic while no secure
        // config is stored.
        assertEquals("", Beacon.signature())
        assertEquals(BeaconAuthType.basic, Beacon.authType())
        store.setRawConfig(config(auth = BeaconAuthType.secure))
        assertEquals(BeaconAuthType.secure, Beacon.authType())
        store.signature = "sig"
        assertEquals("sig", Beacon.signature())
    }

    @Test fun anUpgradeFromAnOlderSdkDropsTheStoredConfig() {
        init()
        store.setRawConfig(config())
        val prefs = app.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE)
        // A new PrefsBeaconDatastore reads the prefs file when it is created, so the version check
        // runs then.
        assertTrue(PrefsBeaconDatastore(app).configWithOverrides.isValid)
        // An older stored SDK version makes the next datastore drop the config and write the
        // current version back.
        prefs.edit().putString("com.melvinia.beacon.SDK_VERSION", "2.2.9").commit()
        assertFalse(PrefsBeaconDatastore(app).configWithOverrides.isValid)
        assertEquals("2.3.0", prefs.getString("com.melvinia.beacon.SDK_VERSION", null))
    }
}
