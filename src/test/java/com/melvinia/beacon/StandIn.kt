package com.melvinia.beacon

import android.app.Application
import com.melvinia.beacon.di.koin.KoinHolder
import com.squareup.moshi.Moshi
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import stubserver.StubServer

/**
 * Test helper: the stand-in services (stubs/server), started once per JVM on free loopback ports,
 * with the SDK's service settings pointed at them before any SDK class reads them.
 */
object StandIn {
    const val BEACON_ID = "beacon-demo-1"
    const val DOCS_OFF_BEACON_ID = "beacon-demo-2"

    /**
     * The stand-in's base address: one started with -Dstub.http=http://127.0.0.1:8089/ and
     * -Dstub.ws=8090 (as the README's command starts it), else one started here.
     */
    val httpUrl: String = (System.getProperty("stub.http")?.let { it to System.getProperty("stub.ws", "8090").toInt() }
        ?: StubServer.start(0, 0).let { "http://127.0.0.1:${it.httpPort()}/" to it.wsPort() }).let { (http, ws) ->
        System.setProperty("BASE_API_URL", "${http}v1/")
        System.setProperty("BASE_API_CLOUD_FRONT_URL", "${http}cdn/v1/")
        System.setProperty("BASE_CHAT_API_URL", "${http}chat/")
        System.setProperty("PUSHER_APP_KEY", "stub-pusher-key")
        System.setProperty("PUSHER_HOST", "127.0.0.1")
        System.setProperty("PUSHER_WS_PORT", ws.toString())
        System.setProperty("PUSHER_USE_TLS", "false")
        System.setProperty("stub.http", http)
        http
    }

    /** Starts the SDK as a host app does: the manifest's provider, then the Beacon (unless [beaconId] is null). */
    fun startSdk(app: Application, beaconId: String? = BEACON_ID) {
        httpUrl
        Beacon.setDatastore(null)
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.melvinia.beacon.ui.beaconinitprovider")
        if (beaconId != null) Beacon.Builder().withBeaconId(beaconId).withContext(app).build()
    }

    /** One list of what the stand-in's help desk stored (customers, conversations, articleFeedback, pushTokens). */
    @Suppress("UNCHECKED_CAST")
    fun helpDesk(name: String) = (state()["helpDesk"] as Map<String, Any?>)[name] as List<Map<String, Any?>>

    /** The chats the stand-in's chat service stored. */
    @Suppress("UNCHECKED_CAST")
    fun chats() = (state()["chat"] as Map<String, Any?>)["chats"] as List<Map<String, Any?>>

    private val json = Moshi.Builder().build().adapter(Any::class.java)

    /** What the stand-in stored: GET /_agent/state. */
    @Suppress("UNCHECKED_CAST")
    fun state(): Map<String, Any?> = json.fromJson(request("GET", "_agent/state", null)) as Map<String, Any?>

    /** Acts as the agent: POST /_agent/{path} with a JSON body. */
    fun agent(path: String, body: Map<String, Any?> = emptyMap()): String = request("POST", "_agent/$path", json.toJson(body))

    private fun request(method: String, path: String, body: String?): String {
        val connection = URL(httpUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /** The SDK's Koin application outlives a test's Application: close and forget it. */
    fun stopSdkKoin() {
        Screens.closeAll()
        KoinHolder.koinApplication?.close()
        val holder = KoinHolder.KoinContainer::class.java
        (runCatching { holder.getDeclaredField("koinApplication") }.getOrNull()
            ?: KoinHolder::class.java.getDeclaredField("koinApplication"))
            .apply { isAccessible = true }
            .set(KoinHolder.KoinContainer, null)
    }
}
