/*
 * Checks the SDK's network layer under Robolectric through the SDK's own Koin graph, calling
 * StandIn's server. start() builds a Beacon for the chosen id. It then restarts Koin with the
 * default modules plus an override that binds DeviceTime to a settable clock, so tests cross cache
 * lifetimes by moving time instead of waiting. Results from ConfigLoader, BeaconApi and
 * IdentifyCustomerUseCase are compared with the datastore and with what the server stored.
 */
package com.melvinia.beacon

import android.app.Application
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.config.fetch.ConfigLoader
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.datastore.PrefsBeaconDatastore
import com.melvinia.beacon.di.koin.KoinHolder
import com.melvinia.beacon.internal.core.util.DeviceTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDateTime
import retrofit2.HttpException

/** The SDK's network line, through its own Koin wiring, against the stand-in services. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * getNow reads time on every call, so reassigning it moves time for everything in the graph
     * that resolves DeviceTime.
     */
    private val clock = object : DeviceTime {
        var time: LocalDateTime = LocalDateTime.of(2026, 12, 16, 12, 0)
        override fun getNow() = time
    }
    /**
     * Both are looked up at each use rather than captured; koin fails with a NullPointerException
     * while KoinHolder has no application.
     */
    private val store get() = BeaconInitProvider.datastore() as PrefsBeaconDatastore
    private val koin get() = KoinHolder.koinApplication!!.koin

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app, null)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    private fun start(beaconId: String = StandIn.BEACON_ID) {
        Beacon.Builder().withBeaconId(beaconId).withContext(app).build()
        // The override module lets this DeviceTime binding replace the default one.
        KoinHolder.KoinContainer.start(app, KoinHolder.defaultModules + module(override = true) { single<DeviceTime> { clock } })
    }

    @Test fun loadsTheConfigAndCachesItForAMinute() = runBlocking {
        start()
        val loaded = koin.get<ConfigLoader>().loadConfig() as ConfigLoader.Result.Success
        assertEquals("Demo Help", loaded.beaconConfig.name)
        assertEquals("#3366CC", store.configWithOverrides.display.color)
        assertTrue(Beacon.docsEnabled() && Beacon.chatEnabled())

        // Renaming the stored copy shows where each load came from: Stored means cache, the
        // server's name means a fetch. At +60 s the cache still serves; at +61 s it is refetched.
        store.setRawConfig(loaded.beaconConfig.copy(name = "Stored"))
        clock.time = clock.time.plusSeconds(60)
        assertEquals("Stored", (koin.get<ConfigLoader>().loadConfig() as ConfigLoader.Result.Success).beaconConfig.name)
        clock.time = clock.time.plusSeconds(1)
        assertEquals("Demo Help", (koin.get<ConfigLoader>().loadConfig() as ConfigLoader.Result.Success).beaconConfig.name)
        // With a fresh copy stored, CACHE returns it, while REMOTE_ONLY goes to the server
        // regardless.
        store.setRawConfig(loaded.beaconConfig.copy(name = "Stored"))
        assertEquals("Stored", koin.get<BeaconApi>().getConfig(FetchStrategy.CACHE).name)
        assertEquals("Demo Help", koin.get<BeaconApi>().getConfig(FetchStrategy.REMOTE_ONLY).name)
    }

    @Test fun loadsTheAgentsAndCachesThemForThreeMinutes() = runBlocking {
        start()
        val agents = koin.get<BeaconApi>().getAgents()
        assertEquals(3, agents.size)
        // Same boundary for agents at 180 s: the single stored agent is still returned at +180 s,
        // and the server's three come back at +181 s.
        store.agents = agents.take(1)
        clock.time = clock.time.plusSeconds(180)
        assertEquals(1, koin.get<BeaconApi>().getAgents().size)
        clock.time = clock.time.plusSeconds(1)
        assertEquals(agents, koin.get<BeaconApi>().getAgents())
    }

    @Test fun anUnknownBeaconIdFailsWithTheServersError() = runBlocking {
        start("no-such-beacon")
        val failure = koin.get<ConfigLoader>().loadConfig() as ConfigLoader.Result.Failure
        // The Failure carries Retrofit's HttpException with the server's 404, and no valid config
        // is left stored.
        assertEquals(404, (failure.exception as HttpException).code())
        assertFalse(store.configWithOverrides.isValid)
    }

    @Test fun identifiesTheCustomerOnceAfterAProfileChange() = runBlocking {
        start()
        val identify = koin.get<IdentifyCustomerUseCase>()
        // False while nothing changed; true once identify and an attribute are set, after which
        // shouldIdentifyCustomer is false and a repeat call sends nothing.
        assertFalse(identify.identifyCustomer())
        Beacon.identify("ann@example.com", "Ann", "Acme", "Boss", "https://example.com/ann.png")
        Beacon.addAttributeWithKey("plan", "gold")
        assertTrue(identify.identifyCustomer())
        assertFalse(store.shouldIdentifyCustomer)
        assertFalse(identify.identifyCustomer())
        val customer = StandIn.helpDesk("customers").single { it["email"] == "ann@example.com" }
        assertEquals(listOf("Ann", "Acme", "Boss", "CREATED"), listOf(customer["name"], customer["company"], customer["jobTitle"], customer["status"]))
        assertEquals(mapOf("plan" to "gold"), customer["attributes"])
    }
}
