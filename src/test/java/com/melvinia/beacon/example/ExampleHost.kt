package com.melvinia.beacon.example

import android.app.Application
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.Screens
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.ui.BeaconActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example host app (the README's start command): it starts as an Android app does, initialises
 * the SDK with a Beacon of the stand-in, identifies its user, opens the widget and prints what the
 * opened screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val beaconId = System.getProperty("beacon.id", StandIn.BEACON_ID)
        println("stand-in: ${StandIn.httpUrl}")
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.melvinia.beacon.ui.beaconinitprovider")

        Beacon.Builder().withBeaconId(beaconId).withContext(app).build()
        Beacon.identify("ann@example.com", "Ann Example")
        BeaconActivity.open(app)

        val screens = Screens(app)
        screens.next()
        val screen = screens.next()
        screens.waitUntil(screen) { it.size > 3 }
        println("opened: ${screen.javaClass.simpleName}")
        Screens.texts(screen.window.decorView).forEach { println("  $it") }
        StandIn.stopSdkKoin()
    }
}
