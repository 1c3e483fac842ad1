/*
 * Runs live chat on a fixed 411×891 dp screen. Tests open ChatActivity through BeaconActivity,
 * type and send through the composer, and act as the agent by posting StandIn.agent events such as
 * join, message, typing and end. They then check both the screen texts and the chat data that
 * StandIn stored. chatWithAgent is the shared path to a chat that an agent has joined. Chats from
 * earlier tests stay stored, so each test reads only the chats created after its own instance was
 * built.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.FullScreenImageActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.io.File
import java.time.Duration
import java.util.Base64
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Live chat from the SDK's start against the stand-in, which the tests drive as the agent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screens = Screens(app)

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    /** Runs the main looper, its clock too (the help bot types for a second), until [condition] holds. */
    private fun waitUntil(activity: Activity, condition: (List<String>) -> Boolean) {
        // Runs at most 200 rounds of 50 ms of looper time, about 10 s on the looper clock, with a
        // 25 ms real sleep in each round so work on other threads can finish. The texts are read
        // after every step and are listed in the error if the condition never holds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition(Screens.texts(activity.window.decorView))) return
            Thread.sleep(25)
        }
        throw AssertionError("not shown: " + Screens.texts(activity.window.decorView))
    }
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).isShown

    /** BeaconActivity.open on the chat, as a host calls it: the chat opens over home. */
    private fun openChat(open: () -> Unit = { BeaconActivity.open(app, BeaconScreens.CHAT, arrayListOf()) }): ChatActivity {
        // The first started screen is discarded and the second is home. Home starts the chat, so
        // the wait is for a next started activity, and the cast fails if that activity is not
        // ChatActivity.
        open()
        screens.next()
        val home = screens.next()
        waitUntil(home) { shadowOf(app).peekNextStartedActivity() != null }
        return screens.next() as ChatActivity
    }

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.chatComposerInput).setText(text)
        chat.findViewById<View>(R.id.chatComposerSend).performClick()
    }

    private fun storedChats() = StandIn.chats()

    /** The chat this test started: the stand-in keeps the chats of the tests before. */
    private val chatsBefore = storedChats().size
    /**
     * chatsBefore is read when JUnit creates the instance for a test, so dropping that many chats
     * leaves only this test's chats. The result is an empty map when there are none.
     */
    private fun storedChat() = storedChats().drop(chatsBefore).lastOrNull().orEmpty()

    /**
     * A chat without events gives an empty list, and each event maps to its body.
     */
    @Suppress("UNCHECKED_CAST")
    private fun storedMessages() = (storedChat()["events"] as List<Map<String, Any?>>?).orEmpty().map { it["body"] }

    /**
     * Turns StandIn's realtime subscribers into text and looks for the chat's presence channel
     * with count 1. For example, chat 7 is matched by presence-chat-7=1.
     */
    private fun subscribed(chatId: Any?) =
        (StandIn.state()["realtime"] as Map<*, *>)["subscribers"].toString().contains("presence-chat-$chatId=1")

    /** A signed-in customer's chat, started with its first message and joined by Alex. */
    private fun chatWithAgent(): ChatActivity {
        Beacon.identify("kim@example.com", "Kim")
        val chat = openChat()
        send(chat, "Where is my order?")
        // The chat must be stored with its first message, and its channel subscribed, before the
        // agent's join is sent.
        waitUntil(chat) { storedMessages() == listOf("Where is my order?") && subscribed(storedChat()["id"]) }
        // The help bot's follow-up has replaced its dots before the agent comes in
        waitUntil(chat) { "Thanks! Someone from our team will jump into the chat soon." in it }
        // Agent id 201 is the one that the tests then expect to see as "Alex Rivera".
        StandIn.agent("chats/${storedChat()["id"]}/join", mapOf("agentId" to 201))
        waitUntil(chat) { "Alex Rivera" in it }
        return chat
    }

    @Test fun aVisitorGivesAnEmailAndTheFirstMessageStartsTheChat() {
        Beacon.setSessionAttributes(mapOf("plan" to "pro"))
        val chat = openChat()
        waitUntil(chat) { "Hi! Ask your question below and someone will be with you shortly." in it }
        send(chat, "My invoice is wrong")
        waitUntil(chat) { "What email can we reach you at?" in it }
        send(chat, "lee@example.com")
        // The email reply is not stored as a message; only the opening text is stored, and it also
        // becomes the request subject.
        waitUntil(chat) { storedMessages() == listOf("My invoice is wrong") }
        val stored = storedChat()
        println("ChatTest start: " + Screens.texts(chat.window.decorView) + " / " + stored["request"])
        assertEquals("email:lee@example.com", stored["owner"])
        val request = stored["request"] as Map<*, *>
        assertEquals("My invoice is wrong", request["subject"])
        assertEquals(mapOf("plan" to "pro"), request["sessionAttributes"])
        // Until an agent joins, the header shows the avatar group and no assigned name; after the
        // join it shows the reverse.
        waitUntil(chat) { shown(chat, R.id.headerAvatars) && !shown(chat, R.id.assignedAgentName) }

        waitUntil(chat) { subscribed(stored["id"]) }
        StandIn.agent("chats/${stored["id"]}/join", mapOf("agentId" to 201))
        waitUntil(chat) { "Alex Rivera" in it && "Connected to Alex Rivera" in it }
        waitUntil(chat) { shown(chat, R.id.assignedAgentName) && !shown(chat, R.id.headerAvatars) }
    }

    @Test fun messagesGoBothWaysInRealTimeAndStayAfterReopening() {
        val chat = chatWithAgent()
        val id = storedChat()["id"]
        StandIn.agent("chats/$id/message", mapOf("text" to "It ships tomorrow."))
        waitUntil(chat) { "It ships tomorrow." in it }
        send(chat, "Thanks!")
        waitUntil(chat) { storedMessages() == listOf("Where is my order?", "It ships tomorrow.", "Thanks!") }

        // Destroying the last screen closes the chat. The reopened screen must still show the
        // whole exchange and the agent's name.
        screens.last!!.pause().stop().destroy()
        val again = openChat()
        waitUntil(again) { it.containsAll(listOf("Where is my order?", "It ships tomorrow.", "Thanks!", "Alex Rivera")) }
    }

    @Test fun theAgentsTypingShowsAsDotsUntilItStops() {
        val chat = chatWithAgent()
        val id = storedChat()["id"]
        val list = chat.findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        // Counts the laid-out rows whose loading dots are shown; rows without that view do not
        // count.
        fun dots() = (0 until list.childCount).count { list.getChildAt(it).findViewById<View>(R.id.chatItemLoadingDots)?.isShown == true }
        StandIn.agent("chats/$id/typing")
        waitUntil(chat) { dots() == 1 }
        StandIn.agent("chats/$id/typing-stopped")
        waitUntil(chat) { dots() == 0 }
    }

    @Test fun attachmentsGoUpAndAnAgentsImageOpensFullScreen() {
        val chat = chatWithAgent()
        val id = storedChat()["id"]
        val file = File(app.cacheDir, "receipt.txt").apply { writeText("order 42") }
        chat.findViewById<View>(R.id.chatComposerAttach).performClick()
        // Answers the attach button's started intent with RESULT_OK and a file Uri, as a picker
        // would.
        shadowOf(chat).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil(chat) { "receipt.txt" in storedChat()["events"].toString() }

        // The image is read from a test resource; if the resource is absent, an empty byte array
        // is sent instead.
        val png = Base64.getEncoder().encodeToString(javaClass.getResourceAsStream("/stubserver/pixel.png")?.readBytes() ?: ByteArray(0))
        StandIn.agent("chats/$id/message", mapOf("file" to mapOf("name" to "label.png", "mime" to "image/png", "base64" to png)))
        val list = chat.findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        var image: View? = null
        waitUntil(chat) { image = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.chatItemImageAgent) }.firstOrNull(); image != null }
        image!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.extras.toString().contains("label.png") || opened.extras.toString().contains("chat-file-"))
    }

    @Test fun anOngoingChatResumesFromHomeAndTheUserEndsItAfterConfirming() {
        chatWithAgent()
        screens.last!!.pause().stop().destroy()
        // Home hands a running chat straight on to the chat screen.
        val chat = openChat { BeaconActivity.open(app) }
        waitUntil(chat) { it.containsAll(listOf("Where is my order?", "Alex Rivera")) }

        chat.findViewById<View>(R.id.btnExit).performClick()
        waitUntil(chat) { chat.supportFragmentManager.findFragmentByTag("EndChatDialogFragment")?.view != null }
        assertEquals(null, storedChat()["endedBy"])
        chat.supportFragmentManager.findFragmentByTag("EndChatDialogFragment")!!.requireView().findViewById<View>(R.id.endChat).performClick()
        // When the customer ends the chat, endedBy is recorded and the rating is shown, while the
        // composer is hidden.
        waitUntil(chat) { storedChat()["endedBy"] == "customer" && shown(chat, R.id.positiveImage) }
        assertFalse(shown(chat, R.id.chatBottomBar))
    }

    @Test fun theAgentEndsAWaitingChatAndTheEndedViewReturnsHome() {
        Beacon.identify("kim@example.com", "Kim")
        val chat = openChat()
        send(chat, "Can I change my plan?")
        waitUntil(chat) { storedMessages() == listOf("Can I change my plan?") && subscribed(storedChat()["id"]) }
        StandIn.agent("chats/${storedChat()["id"]}/end")
        // When the agent ends a chat that no agent has joined, the ended view takes the place of
        // the history and the composer.
        waitUntil(chat) { shown(chat, R.id.chatEndedView) && "Sorry about that" in it }
        println("ChatTest ended by agent: " + Screens.texts(chat.window.decorView))
        assertFalse(shown(chat, R.id.chatHistoryRecycler) || shown(chat, R.id.chatBottomBar))
        assertEquals("agent", storedChat()["endedBy"])

        chat.findViewById<View>(R.id.endedReturnHomeButton).performClick()
        // Returning home finishes the chat activity at once.
        assertTrue(chat.isFinishing)
    }

    @Test fun theRatingWithItsCommentIsStoredThenTheEndedViewOpensTheConversations() {
        val chat = chatWithAgent()
        StandIn.agent("chats/${storedChat()["id"]}/end")
        val scene = chat.findViewById<MotionLayout>(R.id.chatMotionLayout)
        // The rating scene is checked through the MotionLayout state id, not only through which
        // views are visible.
        waitUntil(chat) { scene.currentState == R.id.hs_beacon_chat_header_cs_rate_chat && shown(chat, R.id.negativeImage) }
        val selected = { _: List<String> -> scene.currentState == R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected && shown(chat, R.id.doneButton) }
        chat.findViewById<View>(R.id.positiveImage).performClick()
        waitUntil(chat, selected)
        // After two taps in a row with no wait between them, the scene must still end in the
        // selected state.
        chat.findViewById<View>(R.id.neutralImage).performClick()
        chat.findViewById<View>(R.id.negativeImage).performClick()
        waitUntil(chat, selected)
        chat.findViewById<View>(R.id.feedbackButton).performClick()
        waitUntil(chat) { shown(chat, R.id.feedbackEditText) }
        // The spaces around the comment are trimmed before it is stored.
        chat.findViewById<EditText>(R.id.feedbackEditText).setText("  Too slow  ")
        chat.findViewById<View>(R.id.doneButton).performClick()
        waitUntil(chat) { storedChat()["rating"] != null && shown(chat, R.id.confirmation) }
        println("ChatTest rated: " + storedChat()["rating"] + " / " + Screens.texts(chat.window.decorView))
        assertEquals(mapOf("code" to 3.0, "comments" to "Too slow"), storedChat()["rating"])

        // The confirmation's own button leads to the ended view, whose secondary button starts
        // ConversationsActivity and finishes the chat.
        chat.findViewById<View>(R.id.confirmation).findViewById<View>(R.id.button).performClick()
        waitUntil(chat) { shown(chat, R.id.chatEndedView) && shown(chat, R.id.endedSecondaryButton) }
        chat.findViewById<View>(R.id.endedSecondaryButton).performClick()
        assertEquals(ConversationsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(chat.isFinishing)
    }
}
