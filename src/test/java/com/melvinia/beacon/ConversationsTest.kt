/*
 * Seeds conversations over HTTP with OkHttp, as a different device would, then checks the
 * previous-messages list, a single conversation with its threads and attachment downloads, and the
 * reply screen. Every seeded request carries the user's email in the Authorization header, and the
 * stored id is read from the Resource-Id response header. Screens are reached from
 * BeaconActivity.open on the MESSAGING screen, which hands off through a navigation screen to the
 * list. Results are checked both on screen and in StandIn.helpDesk("conversations"). The attach
 * and testFile helpers come from ContactFormTest.kt.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Previous messages, one conversation and a reply, opened as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screens = Screens(app)

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    /** BeaconActivity.open on the MESSAGING screen, through the navigation screen, to the list. */
    private fun openPreviousMessages(): ConversationsActivity {
        // An empty argument list: the MESSAGING screen needs no extra values here.
        BeaconActivity.open(app, BeaconScreens.MESSAGING, arrayListOf())
        screens.next()
        val navigate = screens.next()
        // The navigation screen starts the list itself, so the wait lasts until the app has a
        // started activity waiting to be taken.
        screens.waitUntil(navigate) { shadowOf(app).peekNextStartedActivity() != null }
        return screens.next() as ConversationsActivity
    }

    /** The list of [email]'s conversations, then the one with [subject], open and loaded. */
    private fun openConversation(subject: String): ConversationActivity {
        val list = openPreviousMessages()
        screens.waitUntil(list) { subject in it }
        rowWith(list, subject).performClick()
        val conversation = screens.next() as ConversationActivity
        // seedConversation posts "About <subject>" as the body, so this text shows that the thread
        // has loaded.
        screens.waitUntil(conversation) { "About $subject" in it }
        return conversation
    }

    private fun rowWith(screen: Activity, text: String): View {
        val list = screen.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
        // Only rows currently laid out are searched; first throws NoSuchElementException when no
        // row holds the text.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in Screens.texts(it) }
    }

    @Test fun previousMessagesAskAVisitorForAValidEmailThenListTheConversationsPageByPage() {
        // Six conversations for one email, enough for the list to fill in over more than one load.
        repeat(6) { seedConversation("lou@example.com", "Question ${it + 1}") }
        val list = openPreviousMessages()
        screens.waitUntil(list) { "Confirm your email address to view your conversations" in it }
        val email = list.findViewById<EditText>(R.id.emailPromptEditText)
        email.setText("lou@")
        list.findViewById<View>(R.id.saveEmailButton).performClick()
        screens.waitUntil(list) { "Please use a valid email address" in it }

        email.setText("lou@example.com")
        // The keyboard's Done action saves the email just as the button does.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        screens.waitUntil(list) { "Question 6" in it }
        assertFalse(list.findViewById<View>(R.id.emailPrompt).isShown)
        val recycler = list.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
        // Scrolling to the last row triggers the next load; the wait ends when all six are in the
        // adapter.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        screens.waitUntil(list) { recycler.adapter!!.itemCount == 6 }
    }

    @Test fun aConversationShowsItsThreadsAndDownloadsAnAttachment() {
        Beacon.identify("mia@example.com", "Mia")
        val id = seedConversation("mia@example.com", "Shipping", "label.txt" to "TRACK-42")
        // An agent reply is added whose text holds a bare address and an HTML link, with agentId
        // 201, whose name the next wait expects.
        StandIn.agent("conversations/$id/reply", mapOf("text" to "It shipped today: https://track.demo.example/42 (<a href=\"https://docs.demo.example/article/4-billing\">billing</a>)", "agentId" to 201))
        val conversation = openConversation("Shipping")
        val shown = "It shipped today: https://track.demo.example/42 (billing)"
        screens.waitUntil(conversation) { shown in it && "Alex Rivera" in it }
        // The plain address is a link beside the HTML's own one
        val body = rowWith(conversation, shown).findViewById<TextView>(R.id.conversationThreadBody).text as Spanned
        // Two clickable spans are expected: the bare address, linked in the text, and the anchor
        // text "billing" from the HTML.
        assertEquals(setOf("https://track.demo.example/42", "billing"),
            body.getSpans(0, body.length, ClickableSpan::class.java).map { body.substring(body.getSpanStart(it), body.getSpanEnd(it)) }.toSet())

        rowWith(conversation, "label.txt").findViewById<ViewGroup>(R.id.conversationThreadAttachments).getChildAt(0).performClick()
        screens.waitUntil(conversation) {
            // generateSequence pops started intents until none is left, so the wait ends once any
            // of them is an ACTION_VIEW.
            generateSequence { shadowOf(conversation).nextStartedActivityForResult?.intent }.any { it.action == Intent.ACTION_VIEW }
        }
        // Downloads land under the cache's beacon folder; the file name starts with the
        // attachment's name.
        val downloaded = File(app.cacheDir, "beacon").listFiles()!!.single { it.name.startsWith("label") }
        assertEquals("TRACK-42", downloaded.readText())
    }

    @Test fun attachmentsWithAShortOrDottedNameDownloadWithTheirExtension() {
        Beacon.identify("noa@example.com", "Noa")
        seedConversation("noa@example.com", "Forms", "cv.pdf" to "CV", "tax.form.2026.txt" to "FORM")
        val conversation = openConversation("Forms")
        val attachments = rowWith(conversation, "cv.pdf").findViewById<ViewGroup>(R.id.conversationThreadAttachments)
        (0..1).forEach { attachments.getChildAt(it).performClick() }
        val downloads = File(app.cacheDir, "beacon")
        // Both taps start downloads, and the wait ends when two files exist.
        screens.waitUntil(conversation) { downloads.listFiles().orEmpty().size == 2 }
        val files = downloads.listFiles()!!
        assertEquals("CV", files.single { it.name.startsWith("cv") && it.name.endsWith(".pdf") }.readText())
        // A base name that itself contains dots is kept whole, and the final extension still ends
        // the file name.
        assertEquals("FORM", files.single { it.name.startsWith("tax.form.2026") && it.name.endsWith(".txt") }.readText())
    }

    @Test fun aReplyIsKeptAsADraftThenSentWithThreeAttachmentsAtMost() {
        Beacon.identify("rex@example.com", "Rex")
        val id = seedConversation("rex@example.com", "Login")
        val conversation = openConversation("Login")
        conversation.findViewById<View>(R.id.conversationOpenReplyButton).performClick()
        var reply = screens.next() as ComposeReplyActivity
        screens.waitUntil(reply) { true }
        val send = reply.findViewById<View>(R.id.beacon_message_send)
        assertFalse(send.isEnabled)
        reply.findViewById<EditText>(R.id.replyMessage).setText("It still fails")
        // Going back with typed text keeps it as a draft rather than dropping it.
        reply.onBackPressed()
        screens.waitUntil(reply) { reply.isFinishing }
        // The reply screen's intent is handed back to the conversation with result code 100 and no
        // data, as the finished reply would return.
        shadowOf(conversation).receiveResult(shadowOf(conversation).nextStartedActivityForResult.intent, 100, null)
        screens.waitUntil(conversation) { "Continue writing…" in it }

        conversation.findViewById<View>(R.id.conversationOpenDraftReplyButton).performClick()
        reply = screens.next() as ComposeReplyActivity
        screens.waitUntil(reply) { true }
        assertEquals("It still fails", reply.findViewById<EditText>(R.id.replyMessage).text.toString())
        listOf("one.txt", "two.txt", "three.txt").forEach { attach(screens, reply, testFile(app, it, 10), it) }
        val attachButton = reply.findViewById<View>(R.id.beacon_message_attachment)
        assertFalse(attachButton.isEnabled)
        attachButton.performClick()
        screens.waitUntil(reply) { "You can attach up to 3 files" in it }
        reply.findViewById<View>(R.id.beacon_message_send).performClick()
        screens.waitUntil(reply) { reply.isFinishing }
        // A successful send finishes the reply screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(reply).resultCode)

        // The reply is found among the seeded conversation's threads by its body text.
        val thread = (StandIn.helpDesk("conversations").single { it["id"] == id }["threads"] as List<*>).map { it as Map<*, *> }
            .single { it["body"] == "It still fails" }
        assertEquals(setOf("one.txt", "two.txt", "three.txt"), (thread["attachments"] as List<*>).map { (it as Map<*, *>)["filename"] }.toSet())
    }

    private val http = OkHttpClient()

    /** A conversation [email] started earlier (with one text file attached when given): its id. */
    private fun seedConversation(email: String, subject: String, vararg files: Pair<String, String>): String {
        // Each file is uploaded first as a multipart text/plain part, and the returned ids are
        // collected for the conversation.
        val ids = files.map { (name, text) ->
            post(email, "attachments", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("text/plain"), text)).build())
        }
        // Every seeded conversation fills custom field 11 with "1" and lists the uploaded
        // attachment ids as JSON strings.
        val json = """{"subject":"$subject","text":"About $subject","fields":[{"id":11,"value":"1"}],"attachmentIds":[${ids.joinToString { "\"$it\"" }}]}"""
        return post(email, "conversations", RequestBody.create(MediaType.parse("application/json"), json))
    }

    /**
     * The !! makes seeding fail at once if the server answers without a Resource-Id header.
     */
    private fun post(email: String, path: String, body: RequestBody): String =
        http.newCall(Request.Builder().url(StandIn.httpUrl + "v1/${StandIn.BEACON_ID}/$path")
            .header("Authorization", "Beacon Email=$email,DeviceId=earlier-device").post(body).build())
            .execute().use { it.header("Resource-Id")!! }
}
