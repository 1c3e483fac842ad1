/*
 * Feeds push payloads to the SDK through BeaconFirebaseMessagingService and
 * BeaconPushNotificationsProcessor. It reads what NotificationManager posted and fires the
 * notifications' reply, mark-as-read and tap intents as the system would. Server-side state comes
 * from direct HTTP calls, StandIn.agent acting as the agent, and startChat driving the real chat
 * screen. Most checks poll with eventually, because network work and notification updates finish
 * after the triggering call returns.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.internal.presentation.push.fcm.BeaconFirebaseMessagingService
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import com.melvinia.beacon.ui.R
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages as a host app hands them on and a user meets them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screens = Screens(app)
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * StandIn's server runs once per JVM and keeps earlier tests' records, so a fresh email per
     * instance keeps lookups by email from matching them.
     */
    private val email = "push-${System.nanoTime()}@example.com"

    @Before fun startAsTheHostAppDoes() {
        StandIn.startSdk(app)
        Beacon.identify(email, "Ann")
    }

    @After fun stopKoin() = StandIn.stopSdkKoin()

    /**
     * Created on first use, after setUp has started the SDK and identified the customer.
     */
    private val service by lazy { Robolectric.setupService(BeaconFirebaseMessagingService::class.java) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds. */
    private fun <T> eventually(what: String, condition: () -> T?): T {
        // Up to 300 rounds of idling and 25 ms sleeps. A result counts when it is neither null nor
        // false, so a Boolean condition must turn true, and any other value is returned. The
        // return leaves eventually itself, since repeat is inline.
        repeat(300) {
            idle()
            condition()?.takeIf { it != false }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("never: $what")
    }

    private fun posted(id: Int): Notification? = notifications.activeNotifications.firstOrNull { it.id == id }?.notification

    /**
     * Fails if the notification has no MessagingStyle. Each message becomes "sender: text", with
     * "null" when it has no person.
     */
    private fun messages(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        .messages.map { "${it.person?.name}: ${it.text}" }

    private fun action(n: Notification, title: String) = n.actions.first { it.title.toString() == title }

    /** Types [text] into the notification's Reply action and sends it, as the system does. */
    private fun reply(n: Notification, text: String) {
        val reply = action(n, "Reply")
        val results = Intent()
        // Fresh RemoteInputs are rebuilt from the action's result keys, and the typed text goes
        // under the first key. The action's PendingIntent is then sent with that intent filled in,
        // and idling lets the receiver run.
        RemoteInput.addResultsToIntent(reply.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(),
            results, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, text) })
        reply.actionIntent.send(app, 0, results)
        idle()
    }

    /** The activity a tap on the notification starts. */
    private fun tap(n: Notification): Activity {
        n.contentIntent.send()
        return screens.next()
    }

    private fun conversation(id: String) = StandIn.helpDesk("conversations").first { it["id"] == id }

    private fun chat(id: String) = StandIn.chats().first { it["id"] == id }

    /** A conversation the user started earlier (on the web, say): its id. */
    private fun earlierConversation(text: String): String {
        // Posts straight to the server's v1 API as this email with DeviceId "web", so the
        // conversation belongs to the customer without the SDK creating it. Reading the
        // Resource-ID header completes the request and yields the new id.
        val connection = URL("${StandIn.httpUrl}v1/${StandIn.BEACON_ID}/conversations").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Beacon Email=$email,DeviceId=web")
        connection.outputStream.use { it.write("""{"subject":"$text","text":"$text","fields":[{"id":11,"value":"1"}]}""".toByteArray()) }
        return connection.getHeaderField("Resource-ID")
    }

    private fun threadReply(conversationId: String, text: String) = mapOf("twi_action" to "BEACON_THREAD_REPLY",
        "conversationId" to conversationId, "mailboxId" to "1", "twi_title" to "Re: $conversationId", "twi_body" to text,
        "agentDisplayName" to "Alex Rivera")

    /** The user opens the chat, sends a first message and leaves the chat screen: the chat's id. */
    private fun startChat(): String {
        BeaconActivity.open(app, BeaconScreens.CHAT, arrayListOf())
        var chat: Activity? = null
        // Starts queued activities one by one until the chat screen appears, since BeaconActivity
        // and the router come first.
        while (chat !is ChatActivity) chat = eventually("chat opened") { shadowOf(app).peekNextStartedActivity()?.let { screens.next() } }
        idle()
        chat.findViewById<EditText>(R.id.chatComposerInput).setText("Hello, I need help")
        chat.findViewById<android.view.View>(R.id.chatComposerSend).performClick()
        // The stand-in holds the chat before the SDK stores its id, which chat pushes are matched against.
        val id = eventually("chat started") { chatIdOf(email)?.takeIf { it == storedChatId() } }
        // Pausing and stopping takes the chat screen out of the foreground before any chat push
        // arrives.
        screens.last!!.pause().stop()
        return id
    }

    private fun storedChatId() = app.getSharedPreferences("com.melvinia.beacon.chat_prefs", Context.MODE_PRIVATE)
        .getString("com.melvinia.beacon.CHAT_ID", null)

    /**
     * Chats are owned as "email:" plus the address; null if none exists yet.
     */
    private fun chatIdOf(owner: String) = StandIn.chats()
        .firstOrNull { it["owner"] == "email:$owner" }?.get("id") as String?

    @Test fun theTokenIsStoredThenRegisteredWithTheNextChat() {
        for (token in listOf("", null)) {
            try { Beacon.setFirebaseCloudMessagingToken(token); throw AssertionError("no SDKInitException") }
            catch (e: SDKInitException) { assertEquals("Firebase Token can't be null or empty", e.message) }
        }
        // A valid token is only stored at first; registration with the server waits until a chat
        // starts.
        service.onNewToken("token-$email")
        assertEquals("token-$email", Beacon.getDatastore().pushToken)
        fun registered() = StandIn.helpDesk("pushTokens").firstOrNull { it["email"] == email }
        assertNull(registered())

        val chatId = startChat()
        val registration = eventually("token registered") { registered() }
        assertEquals("token-$email", registration["token"])
        assertEquals("android", registration["platform"])
        @Suppress("UNCHECKED_CAST")
        assertEquals(registration["deviceId"], (chat(chatId)["request"] as Map<String, Any?>)["subscribe"])
    }

    @Test fun conversationRepliesFromTheServiceAndTheProcessorStayApart() {
        val first = earlierConversation("My order is late")
        val second = earlierConversation("Refund please")
        StandIn.agent("conversations/$first/reply", mapOf("text" to "It ships today"))
        StandIn.agent("conversations/$second/reply", mapOf("text" to "Refund sent"))
        // One reply goes through the service, the other through the processor, which returns true
        // because it handles the push. Each notification's id is its conversation id as an Int.
        service.onMessageReceived(RemoteMessage(threadReply(first, "It ships today")))
        assertTrue(BeaconPushNotificationsProcessor().process(app, threadReply(second, "Refund sent")))

        val one = eventually("first posted") { posted(first.toInt()) }
        val two = eventually("second posted") { posted(second.toInt()) }
        assertEquals(listOf("Alex Rivera: It ships today"), messages(one))
        assertEquals(listOf("Alex Rivera: Refund sent"), messages(two))
        assertEquals(listOf("Reply", "Mark as read"), two.actions.map { it.title.toString() })

        // Tapping opens ConversationActivity with the conversation id in EXTRA_MESSAGE.
        val opened = tap(two)
        assertTrue(opened is ConversationActivity)
        assertEquals(second, opened.intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE"))
        screens.waitUntil(opened) { "Refund sent" in it }

        // A reply lands only in the first conversation's threads, and that notification is
        // reposted with the user's line added.
        reply(one, "Thanks!")
        @Suppress("UNCHECKED_CAST")
        fun threads(id: String) = (conversation(id)["threads"] as List<Map<String, Any?>>).map { it["body"] }
        eventually("reply stored") { "Thanks!" in threads(first) }
        assertFalse("Thanks!" in threads(second))
        assertEquals(listOf("Alex Rivera: It ships today", "You: Thanks!"), eventually("reply shown") {
            messages(posted(first.toInt())!!).takeIf { it.size == 2 } })

        // Mark as read cancels only its own notification.
        action(two, "Mark as read").actionIntent.send()
        idle()
        assertNull(posted(second.toInt()))
        assertTrue(posted(first.toInt()) != null)
    }

    @Test fun anotherAppsPushShowsNothing() {
        val data = mapOf("twi_action" to "SOMEONE_ELSES", "conversationId" to "1", "twi_body" to "Hi")
        service.onMessageReceived(RemoteMessage(data))
        // An unrecognised twi_action is declined by the processor and posts nothing.
        assertFalse(BeaconPushNotificationsProcessor().process(app, data))
        idle()
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test fun aChatReplyPushTakesAReplyAndItsTapOpensTheChat() {
        val chatId = startChat()
        StandIn.agent("chats/$chatId/join", mapOf("agentId" to 201))
        @Suppress("UNCHECKED_CAST")
        val event = com.squareup.moshi.Moshi.Builder().build().adapter(Map::class.java)
            .fromJson(StandIn.agent("chats/$chatId/message", mapOf("text" to "How can I help?")))!!
        service.onMessageReceived(RemoteMessage(mapOf("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to chatId,
            "eventId" to event["id"] as String, "twi_title" to "Alex Rivera", "twi_body" to "How can I help?",
            "agentDisplayName" to "Alex Rivera")))
        // Chat notifications use abs of the chat id's hashCode, e.g. "ab" gives 97·31+98 = 3105.
        val id = kotlin.math.abs(chatId.hashCode())
        val shown = eventually("chat reply posted") { posted(id) }
        assertEquals(listOf("Alex Rivera: How can I help?"), messages(shown))

        reply(shown, "My order is late")
        @Suppress("UNCHECKED_CAST")
        fun bodies() = (chat(chatId)["events"] as List<Map<String, Any?>>).map { it["body"] }
        // The notification reply is stored as a chat event, and the notification then shows both
        // lines.
        eventually("chat reply stored") { "My order is late" in bodies() }
        val updated = eventually("reply shown") { posted(id)?.takeIf { messages(it).size == 2 } }
        assertEquals(listOf("Alex Rivera: How can I help?", "You: My order is late"), messages(updated))

        val opened = tap(updated)
        assertTrue(opened is ChatActivity)
        screens.waitUntil(opened) { "Chat with us" in it }
    }

    @Test fun inactivityAndEndedReplaceTheChatsNotification() {
        val chatId = startChat()
        val id = kotlin.math.abs(chatId.hashCode())
        service.onMessageReceived(RemoteMessage(mapOf("twi_action" to "BEACON_CHAT_INACTIVITY", "chatId" to chatId,
            "twi_body" to "Are you still there?")))
        val inactive = eventually("inactivity posted") { posted(id) }
        assertEquals("Are you still there?", inactive.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The chat is ended server-side before its ended push arrives.
        StandIn.agent("chats/$chatId/end")
        service.onMessageReceived(RemoteMessage(mapOf("twi_action" to "BEACON_CHAT_ENDED", "chatId" to chatId,
            "twi_body" to "The chat has ended")))
        val ended = eventually("ended posted") { posted(id)?.takeIf { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "The chat has ended" } }
        // Inactivity and ended share the chat's notification id, so the second replaces the first
        // and exactly one stays active.
        assertEquals(1, notifications.activeNotifications.size)
        val opened = tap(ended)
        assertTrue(opened is ChatActivity)
        // A tap on the ended notification opens the chat flagged as ended.
        assertTrue(opened.intent.getBooleanExtra("com.melvinia.beacon.ui.EXTRA_NOTIFICATION_CHAT_ENDED", false))
    }
}
